/*
 * Reads a text file of part entries (a file name and an optional colour on each line), fetches
 * each part's JSON record from a remote parts API, picks an image URL for the requested colour,
 * downloads that image into output/colour/file and rescales it in place to 60 pixels high. main
 * builds and parses the Commons CLI options and cleans the source lines. For each line it then
 * calls readJsonFromUrl, buildUrl (which uses colorExist and fileExtension), downloadResource, and
 * finally Scalr and ImageIO. Each line is counted as downloaded or excluded, and a summary is
 * printed at the end. The static appOptions is shared state: main must build it before printHelp
 * reads it.
 */
package syritor;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.imgscalr.Scalr;
import org.json.JSONArray;
import org.json.JSONObject;

public class FixImages {
	
	/**
	 * The two %s slots are filled in order, first the API key and then the part id.
	 */
	private static final String urlTemplate = "http://rebrickable.com/api/get_part?key=%s&format=json&part_id=%s&inc_ext=1";
	private static final String appVersion = "0.029";
	/**
	 * These are bodies the API may return instead of JSON; when JSON parsing fails and the raw
	 * response equals one of them, it is printed as is, otherwise INVALIDDATA is printed.
	 */
	private static final String[] errCodes = new String[]{"INVALIDKEY", "NOPART", "INVALIDFORMAT"};
	/**
	 * Null until main builds the options; printHelp passes it to the formatter.
	 */
	private static Options appOptions;


	public static void main(String[] args) throws Exception {
		
		// System.console() returns null when there is no interactive console, for example when
		// output is redirected, and then the program only prints a message.
		Console console = System.console();
		
		if ( console != null ){

			appOptions  = new Options();
			Option apiKeyOption = new Option("k", "api-key", true, "To be able to directly accessing the various Rebrickable functions and data you must use vaild API key");
			apiKeyOption.setRequired(true);
			appOptions.addOption(apiKeyOption);
	
			Option sourceOption = new Option("s", "source", true, "Get plain text file with comma|semicolon-separated values, needed to process request");
			sourceOption.setArgName("FILE");
			appOptions.addOption(sourceOption);
			
			Option outputOption = new Option("o", "output", true, "Destination directory to place file after download");
			outputOption.setRequired(true);
			outputOption.setArgName("DIR");
			appOptions.addOption(outputOption);
			
			Option defaultColorOption = new Option("c", "default-color", true, "A value used when color of you choice does not exist");
			defaultColorOption.setArgName("NUMBER");
			appOptions.addOption(defaultColorOption);
			
			appOptions.addOption(new Option("h", "help", false, "Show this help message and exit"));
			appOptions.addOption(new Option("u", "use-default-url", false, "URL of the main part image (tries to use most common color)"));			
	
			CommandLineParser cmdParser = new DefaultParser();
			CommandLine cmd = null;
			
	
			// With no arguments at all, help is shown with exit status 1 before parsing, so the
			// missing required -k and -o produce no parse error text.
			if ( args.length == 0 ){
				printHelp();
				System.exit(1);
			}
			
			// A missing required option makes parse throw; if -h or --help was among the
			// arguments, help is shown instead of the error message.
			try {
				cmd = cmdParser.parse( appOptions, args);
			} catch (ParseException ex) {
				final List<String> argList = Arrays.asList(args);
				if ( argList.contains("-h") || argList.contains("--help") ){
					printHelp();
				} else {
					System.out.println(ex.getLocalizedMessage());
				}
				System.exit(1);
			}
			
			if ( cmd.hasOption("help") ){
				printHelp();
				System.exit(1);
			}
			
			String apiKey;
			String sourcePath;
			String outputPath;
			String defaultColor;
			
			apiKey  		= cmd.getOptionValue("api-key");
			sourcePath		= cmd.getOptionValue("source");
			outputPath		= cmd.getOptionValue("output");
			defaultColor	= cmd.getOptionValue("default-color");
			
			boolean defaultURL = cmd.hasOption("use-default-url");
							
			StringBuilder userData = new StringBuilder();

			if ( sourcePath != null ) {
				
				File fileObj = new File(sourcePath); boolean canRead;
				
				try {
					canRead = ( fileObj.isFile() && fileObj.canRead());
				}
				catch(Exception e) {
					canRead = false;
				}
				
				if ( canRead ){	            
			        FileInputStream fis = new FileInputStream(fileObj);
			        BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
			        
		            for (String line = null; (line = reader.readLine()) != null;) {      
		            	// Strips every character except letters, digits, underscore, dot, comma
		            	// and semicolon, then turns semicolons into commas; "3001.png; 5" becomes
		            	// "3001.png,5".
		            	line = line.replaceAll("[^a-zA-Z0-9_.,;]", "").replace(";", ",");
		               if ( isBlank( line ) == false ){
		            	   userData.append(line);
		            	   userData.append("\n");
		               }
		            }
		            reader.close();
	
				} else {
					System.out.println(String.format("%s is not readable", fileObj.getName()));
					System.exit(1);
				}
			}
			
			int partDownloaded = 0;
			int partExcluded = 0;		
			
			// Input of 10 characters or fewer is skipped entirely, with both counters left at 0;
			// "3001.png,5" plus its newline is 11 characters and is processed, while "3001,5" plus
			// newline is 7 and is not.
			if ( userData.length() > 10 ) {
		    	String[] lines = userData.toString().split("\n");
		    	for (String s : lines){    		
		    		final String[] data = s.split(",");
		    		final String partFile = data[0];
		    		// Drops the last dot and everything after it, so "3001.png" gives the id
		    		// "3001", and "3001" stays unchanged.
		    		final String partID = partFile.replaceFirst("[.][^.]+$", "");
		    		String partColor;
		    		
		    		// A line without a comma has no data[1]; the exception sets colour "-1", which
		    		// also becomes the output subfolder name.
		    		try {
		    			partColor = data[1];
		    		} catch( Exception e ){
		    			partColor = "-1";
		    		}

		    		boolean success = true;    		

 		    		// With a blank part id nothing is fetched and success stays true, so the line
 		    		// counts as downloaded.
 		    		if ( isBlank( apiKey ) == false &&
		    			isBlank( partID ) == false ){

		    			
		    			System.out.println(String.format("Part #%s", partID));
		    			String sourceURI = String.format(urlTemplate, apiKey, partID);
		    			String responseStr = null;
		    			JSONObject responseJson = null;

		    			// If the fetch itself throws, responseStr stays null and INVALIDDATA is
		    			// printed; only a body that fails JSON parsing can match errCodes.
		    			try {
		    				responseStr = readJsonFromUrl(sourceURI);
		    				responseJson =  new JSONObject(responseStr);
		    			} catch (Exception ex) {
		    				success = false;
		    				if ( Arrays.asList(errCodes).contains(responseStr) ) {
		    					System.out.println(responseStr);
		    				}
		    				else {
		    					System.out.println("INVALIDDATA");
		    				}
		    			}
		    			
		    			if ( responseJson != null ){
		    				
		    				String partURL;
		    				try {
								// Any exception from buildUrl, such as an unparsable part_img_url,
								// becomes the empty string, which fails the pattern check below.
								partURL = buildUrl(responseJson, partColor, defaultColor);
							} catch (Exception e) {
								partURL = "";
							}
		    				
		    				boolean isPartURL = partURL.matches("^[a-zA-Z]++://[a-zA-Z.]++/img/[a-zA-Z0-9./]++$");
		    				
		    				// With -u, a colour miss falls back to the record's own part_img_url,
		    				// which is then used without the pattern check.
		    				if ( isPartURL == false && defaultURL == true ) {
			    				partURL = responseJson.optString("part_img_url");
			    				isPartURL = true;
		    				}
		    				
		    				if ( isPartURL ) {

		    					// With -o out and the line "3001.png,5", the target is
		    					// out/5/3001.png, so the same part in two colours lands in
		    					// separate folders.
		    					Path partpath = Paths.get(outputPath, partColor, partFile);
		    					File dirpath = partpath.getParent().toFile();
		    					
		    					
		    					if ( !dirpath.exists() ){
		    						dirpath.mkdirs();
		    					}		    					
		    					
		    					System.out.println(partURL);

		    					boolean isFile = true;
		    					try {
		    						downloadResource(partURL, partpath.toString());
		    					} catch (FileNotFoundException e) {
		    						success = false;
	    							isFile = false;
	    							System.out.println("NOPART");
		    					} catch( MalformedURLException e ){
		    						success = false;
	    							isFile = false;
	    							System.out.println("NOPART");
		    					} catch( IOException e ){
		    						success = false;
	    							isFile = false;
	    							System.out.println("IOERROR");
		    					}
		    					finally {
		    						// The rescale runs in finally only when the download did not
		    						// fail; a failed download is reported and the next part follows.
		    						if ( isFile ){
		    							try{
		    						    	BufferedImage partimage  = ImageIO.read(partpath.toFile());
		    						    	// No reader decodes the file, e.g. an error page.
		    						    	if ( partimage == null ){
		    						    		throw new IOException("Not an image");
		    						    	}
		    						    	
		    						        // Width keeps the aspect ratio. A 300x200 image gives
		    						        // 60*300/200 = 90. Multiplying before dividing keeps
		    						        // the integer result from truncating early.
		    						        int targetHeight = 60;
		    						        
		    						        int targetWidth  = ( targetHeight * partimage.getWidth() ) / partimage.getHeight(); // maintain aspect ratio
		    						        					    	
		    						        BufferedImage scaledImg = Scalr.resize(partimage, Scalr.Method.QUALITY, targetWidth, targetHeight, Scalr.OP_ANTIALIAS);
		    						        // Overwrites the downloaded file, using its extension
		    						        // without the dot, such as "png", as the ImageIO
		    						        // format name.
		    						        ImageIO.write(scaledImg, fileExtension(partpath.toFile().getName(), true), partpath.toFile());
		    						        
		    						        System.out.println(new StringBuilder("Saved into: ").append(dirpath.toString()).toString());
	    						       	} catch (IOException e) {
	    						        	success = false;
	    						    		System.out.println("IOERROR");
	    						       	}
		    						
		    						}
		    					}
		    					
		    				} else{
		    					success = false;
		    					System.out.println("NOPART");	
		    				}
		    			}
	    			}
 		    		
		    		// Every processed line lands in exactly one of the two counters.
		    		if ( success ){
		    			partDownloaded++;
		    		} else {
		    			partExcluded++;
		    		}

		    	}
			}
				
			System.out.println(String.format("\nDownloaded %d\tExcluded %d", partDownloaded, partExcluded));
			
		} else {
			System.out.println("Unable to fetch console");
		}
		
	}
	
	
	/**
	 * Prints usage for the options in appOptions, with appVersion in the header; it is called from
	 * main only after the options are built.
	 */
	private static void printHelp(){
		
		HelpFormatter formatter = new HelpFormatter();
		String header = String.format("Brick Inventory Image Downloader %s\nCopyright (c) 2016 Alex Sample\n\n", appVersion);
		formatter.printHelp( "FixImages.jar", header, appOptions, "", true);
		
	}
	
	
	/**
	 * Null, empty and whitespace-only strings all count as blank.
	 */
	private static boolean isBlank(final String str) {
		return str == null ? true : str.trim().length() <= 0;
	}
	
	/**
	 * A name with no dot, or whose only dot is its first character such as ".png", gives "".
	 * "3001.PNG" gives ".png", or "png" when withoutDot is true.
	 */
	private static String fileExtension( final String str, final boolean withoutDot ){

		int index = str.lastIndexOf(".");
		String ext = "";
		
	    if ( index > 0 ) {
	    	
	    	if ( withoutDot ){
	    		index++;
	    	}
	        ext = str.substring( index ).toLowerCase();
	    }
	        
	    return ext;
	}
	
	/**
	 * Scans the colours linearly and compares each entry's rb_color_id as a string with color; a
	 * null array gives false.
	 */
	private static boolean colorExist( final JSONArray json, final String color ){

		
		if ( json != null ) {
			for( int n=0; n < json.length(); n++){
				final JSONObject eldata = json.optJSONObject(n);
				if ( eldata.optString("rb_color_id").equals(color) ){
					return true;
				}
			}
		} else {
			return false;
		}
		return false;
	}
	
	/**
	 * Has two strategies. If the last external_part_ids entry has a non-empty lego_element_ids
	 * list, it finds the element in the wanted colour and names the file by its element_id inside
	 * the image's own directory. Otherwise it checks the colors list and swaps the image's parent
	 * directory for the colour. It returns "" when no colour matches.
	 */
	private static String buildUrl( final JSONObject json, String color, final String defaultColor ) throws MalformedURLException {
		
		boolean iscolor;
		
		URL img_url 	 = new URL( json.optString("part_img_url"));		
		// Only the URL path goes into the Path; getFileName then yields its last segment, such as
		// "3001.png".
		Path img_path	 = Paths.get(img_url.getPath()); // comes as UNIX path
		
		String protocol  = new StringBuilder(img_url.getProtocol()).append("://").toString();
		String host   	 = img_url.getHost();
		String name      = img_path.getFileName().toString();
		String path      = "";
		String my_url    = "";
		

		JSONArray elements = null;
		
		if ( json.has("external_part_ids")){
			try {
				JSONArray ids = json.optJSONArray("external_part_ids");
				// Only the last external_part_ids entry is consulted; a missing or mistyped field
				// throws here and becomes null, which sends the lookup to the colors branch.
				elements = ids.optJSONObject( ids.length()-1 ).optJSONArray("lego_element_ids");
			} catch( Exception e ) {
				elements = null;
			}
		}
		
		if ( elements != null && elements.length() > 0){

			// hasColor is computed over all elements before the second loop, so that loop knows
			// whether the requested colour exists anywhere.
			boolean hasColor = false;
			for( int n=0; n < elements.length(); n++){
				hasColor = hasColor || elements.optJSONObject(n).optJSONObject("element").optString("color").equals(color);
			}

			for( int n=0; n < elements.length(); n++){
						    		    		
				final JSONObject el = elements.optJSONObject(n);
				final JSONObject eldata = el.optJSONObject("element");
				iscolor = eldata.optString("color").equals(color);
				// The default colour is accepted only when no element has the requested colour.
				if (  iscolor == false && hasColor == false && isBlank(defaultColor) == false  ) { 
					iscolor = eldata.optString("color").equals(defaultColor); 
				} 					
				if ( iscolor ) {
					// An element_id of 300121 with image name 3001.png yields 300121.png.
					name =  new StringBuilder(eldata.optString("element_id")).append(fileExtension(name, false)).toString();
					path = img_path.getParent().toString();
					// Paths.get joins with the platform separator, so backslashes are turned into
					// slashes to keep a valid URL on Windows.
					my_url = new StringBuilder(protocol).append(Paths.get(host, path, name).toString().replace("\\", "/")).toString();
					return my_url;
				}
  	
			}
			return my_url;
			
		} else {
			
			// For the image path /a/b/c/3001.png this gives /a/b; colour 5 then builds
			// /a/b/5/3001.png.
			path = img_path.getParent().getParent().toString();
			
			iscolor = colorExist( json.optJSONArray("colors"), color );
			if ( iscolor == false && isBlank(defaultColor) == false  ){
				iscolor = colorExist( json.optJSONArray("colors"), defaultColor );
				if ( iscolor == true ){
					// The default colour replaces the requested one only for building the URL;
					// main still files the image under the requested colour folder.
					color = defaultColor;
				}
			}

			if ( iscolor ){
				my_url = new StringBuilder(protocol).append(Paths.get(host, path, color, name).toString().replace("\\", "/")).toString();
			}
			return my_url;
		}
	}
	
	
	/**
	 * Reads one char at a time until read returns -1; BufferedReader keeps this from hitting the
	 * stream per character.
	 */
	private static String readAlltoString(Reader rd) throws IOException {
	    StringBuilder sb = new StringBuilder();
	    int cp;
	    while ((cp = rd.read()) != -1) {
	      sb.append((char) cp);
	    }
	    return sb.toString();
	}

	/**
	 * Decodes the whole response body as UTF-8 and closes the stream even if reading fails; an
	 * HTTP error status surfaces as an IOException from openStream.
	 */
	private static String readJsonFromUrl(String url) throws IOException {

	    InputStream is  = new URL(url).openStream();
	    BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
	    String content = "";
	    
	    try {
	      content = readAlltoString(rd);
	    } finally {
	      is.close();
	    }
	    
		return content;
	}
	
	/**
	 * Sends browser-like request headers before connecting, then copies the response body
	 * unchanged into the output file, replacing any existing file of that name.
	 */
	private static void downloadResource( final String partURI, final String output ) throws IOException {
		
		
		URLConnection uc;
		InputStream in;
		OutputStream out;
		int i;
		uc = new URL(partURI).openConnection();
		uc.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11");
		uc.addRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,/;q=0.8");
		uc.addRequestProperty("Accept-Language", "en-US,en;q=0.5"); 
		uc.addRequestProperty("Accept-Encoding", "gzip, deflate");
		uc.addRequestProperty("Cookie", "__cfduid=CFDUID_PLACEHOLDER; _ga=GA_PLACEHOLDER; _gat=1; __qca=QCA_PLACEHOLDER");
		uc.connect();
		in = new BufferedInputStream(uc.getInputStream());
		try {
			out = new BufferedOutputStream(new FileOutputStream(output)); 
			// Copies byte by byte; the buffered streams keep this from issuing one system call per
			// byte. Both streams are closed even if the copy throws.
			try {
				while ((i = in.read()) != -1) {
					out.write(i);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
	
	
}
