#!/usr/bin/env bash
# Runs the built target/FixImages.jar as its users do, under a pseudo-terminal, against the
# stand-in stubs/Rebrickable.java on a loopback port. Run from the project root after `mvn -q package`.
set -u
cd "$(dirname "$0")/.."
passed=0 failed=0 key=testkey port=$((20000 + RANDOM % 20000))
tmp=$(mktemp -d)
java stubs/Rebrickable.java "$port" "$key" & stub=$!
trap 'kill $stub; rm -rf "$tmp"' EXIT
for _ in $(seq 60); do (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break; sleep 0.5; done

# run PROXYPORT ARGS...: the jar under `script`; its output, CR LF made LF, in $tmp/out, its status in $rc
run() {
  local proxy=$1; shift
  script -qec "java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=$proxy -jar target/FixImages.jar $*" /dev/null </dev/null | tr -d '\r' > "$tmp/out"
  rc=${PIPESTATUS[0]}
}
check() {
  local name=$1; shift
  if "$@"; then passed=$((passed + 1)); else failed=$((failed + 1)); echo "FAIL: $name"; cat "$tmp/out"; fi
}
has() { grep -qF -- "$1" "$tmp/out"; }
summary() { has "$(printf 'Downloaded %d\tExcluded %d' "$1" "$2")"; }
size() { file "$tmp/$1" | grep -qF ": PNG image data, $2 x $3,"; }
parts() { printf "$1" > "$tmp/parts.txt"; }

# help
run "$port"
check "no arguments prints help, exits 1" eval 'has "Brick Inventory Image Downloader 0.029" && has "usage: FixImages.jar" && ((rc == 1))'
run "$port" -h
check "-h prints help, exits 1" eval 'has "Brick Inventory Image Downloader 0.029" && has "-k,--api-key" && ((rc == 1))'

# argument errors
run "$port" -k "$key"
check "-k without -o" has "Missing required option: o"
run "$port" -k "$key" -o "$tmp/out1" -s "$tmp/nope.txt"
check "unreadable -s" has "nope.txt is not readable"

# without a terminal
java -jar target/FixImages.jar -h > "$tmp/out"
check "no console" eval '[[ $(cat "$tmp/out") == "Unable to fetch console" ]]'

# download: element ids (200x150) and colour list (120x240), separators, spaces and quotes
parts '"3001.png" , 4\n 3003.png ; "4"\n'
run "$port" -k "$key" -s "$tmp/parts.txt" -o "$tmp/dl"
check "download summary" summary 2 0
check "element id image rescaled" size dl/4/3001.png 80 60
check "colour list image rescaled" size dl/4/3003.png 30 60

# -c: colour 7 exists for neither part; both fall back to 4 and stay in folder 7. Colour 1 is a
# later element of 3001 (120x120) than the default colour's and still wins.
parts '3001.png,7\n3003.png,7\n3001.png,1\n'
run "$port" -k "$key" -s "$tmp/parts.txt" -o "$tmp/dc" -c 4
check "-c summary" summary 3 0
check "-c element ids" size dc/7/3001.png 80 60
check "-c colour list" size dc/7/3003.png 30 60
check "-c requested colour before default" size dc/1/3001.png 60 60

# -u: no colour match downloads part_img_url (160x240)
parts '3003.png,7\n'
run "$port" -k "$key" -s "$tmp/parts.txt" -o "$tmp/du" -u
check "-u main image" eval 'has "http://rebrickable.com/img/pieces/1/3003.png" && size du/7/3003.png 40 60'

# error reports
run "$port" -k wrongkey -s "$tmp/parts.txt" -o "$tmp/de"
check "wrong key" eval 'has INVALIDKEY && summary 0 1'
parts '9999.png,4\n3003.png,15\n3003.png,7\n'
run "$port" -k "$key" -s "$tmp/parts.txt" -o "$tmp/de"
check "unknown part, missing image, no colour" eval '(($(grep -c "^NOPART$" "$tmp/out") == 3)) && summary 0 3'
run 1 -k "$key" -s "$tmp/parts.txt" -o "$tmp/de"
check "no server" eval 'has INVALIDDATA && summary 0 3'
# colour 14 of 3003 is an error page, 3004's main image host refuses; the next part still comes
parts '3003.png,14\n3004.png,4\n3001.png,4\n'
run "$port" -k "$key" -s "$tmp/parts.txt" -o "$tmp/df" -u
check "undecodable image, failed download" eval '(($(grep -c "^IOERROR$" "$tmp/out") == 2)) && summary 1 2'

echo "$passed passed, $failed failed"
((failed == 0))
