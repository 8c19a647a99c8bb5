/*
 * Fetches a page over HTTP with GET or a form POST and streams the response through the Swing HTML
 * parser, with this object as the parser's callback. The handle callbacks turn parser events into
 * plain strings and pass them to protected hooks, which by default only print when debug is on;
 * overriding the hooks changes what a parse does. urlString and cookie are shared by all requests:
 * each request sends the stored cookie and then replaces it with whatever Set-Cookie headers the
 * response carries, so calls on one reader keep a session going.
 */
package norsara.wpe;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

public class URLReader extends HTMLEditorKit.ParserCallback{

    String urlString;
    /**
     * On by default, so every request and parser event is printed unless a caller turns it off.
     */
    boolean debug= true;
    /**
     * Full Cookie header value for the next request, or null when none has been received or
     * supplied.
     */
    String cookie;

    /**
     * Creates a new instance of URLReader
     */
    public URLReader(String urlString)  {
        this.urlString = urlString;
        cookie=null;
    }

    public URLReader(String urlString, String cookie)  {
        this.urlString = urlString;
        this.cookie=cookie;
    }

    // Main debug-debug-debug
    public static void main(String[] args){
            try {
                // Fetches one page with a sample query and prints its parse events; any
                // IOException, including a malformed URL, goes to ErrorPane.
                URLReader reader = new URLReader("http://www.geocaching.com/seek/");
                        reader.get("cache_details.aspx", "ID=47705");
                    
            } catch (IOException e) {
            new ErrorPane().show(e);
        }
    }

    public URL url(String action, String param) throws MalformedURLException{
        return new URL(urlString+action+"?"+param);
     }
    
    public void get() throws MalformedURLException, IOException{
        get(null, null);
    }
    
    public void get(String site, String action, String param) throws MalformedURLException, IOException{
        // The site replaces urlString only for this one call, and finally restores it even when
        // the request throws.
        String orgString = urlString;
        urlString        = site;
        try {
            get(action, param);
        } finally {
            urlString    = orgString;
        }
    }

    public void get(String action, String param) throws MalformedURLException, IOException{
        URL url;
        // With no param the action is ignored and urlString is requested as it stands, which is
        // how get() with no arguments fetches the base address.
        if(param==null)
          url= new URL(urlString);
        else
         url= new URL(urlString+action+"?"+param);

        if(debug) System.out.println("Getting="+url);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        
        connection.setDoOutput(true);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // Redirects are not followed, so the redirect response itself is parsed and any cookie it
        // sets is kept.
        connection.setInstanceFollowRedirects(false);
        if(cookie!=null){
            connection.setRequestProperty("Cookie", cookie);
            if(debug) System.out.println("Cookie= [hidden]");
        }
        // Reading the header fields makes the connection send the request, so the stored cookie
        // has already gone out before it is replaced.
        getCookie(connection);

        InputStream is = connection.getInputStream();
        InputStreamReader isr = new InputStreamReader(is, "UTF-8");
        BufferedReader br = new BufferedReader(isr);
        ParserDelegator    delegator = new ParserDelegator();

        try {
            // The true flag makes the parser ignore charset declarations in the page, so the UTF-8
            // reader set above decides the decoding.
            delegator.parse(br, this, true);
        } finally {
            is.close();
        }
    }
    
    public void post(String site, String action, String param) throws MalformedURLException, IOException{
        String orgString = urlString;
        urlString        = site;
        try {
            post(action, param);
        } finally {
            urlString    = orgString;
        }
    }
    
    public void post(String action, String param) throws MalformedURLException, IOException
    {
          // POST puts param in the body, so unlike get no query string is appended.
          URL url = new URL(urlString+action);

          // The body holds the password, so it is hidden like the cookie.
          if(debug) System.out.println("Posting "+url+" with [hidden]");
          HttpURLConnection connection = (HttpURLConnection) url.openConnection();
          connection.setDoOutput(true);
          connection.setRequestMethod("POST");
          connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
          connection.setInstanceFollowRedirects(false);
        if(cookie!=null){
            connection.setRequestProperty("Cookie", cookie);
            if(debug) System.out.println("Cookie= [hidden]");
        }
		  connection.connect();

          DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
          // writeBytes keeps only the low eight bits of each char, so param must already be
          // form-encoded ASCII.
          dos.writeBytes(param);
          dos.close();
          // Headers are read only after the body is written and the stream closed, since reading
          // them completes the request.
          getCookie(connection);

          InputStream is = connection.getInputStream();
          InputStreamReader isr = new InputStreamReader(is, "UTF-8");
          BufferedReader br = new BufferedReader(isr);
          ParserDelegator    delegator = new ParserDelegator();

          try {
              delegator.parse(br, this, true);
          } finally {
              is.close();
          }
      }

    
    /**
     * Replaces the stored cookie only when the response has Set-Cookie headers; otherwise the
     * previous value stays in place for the next request.
     */
    public void getCookie(HttpURLConnection connection){
        Map<String, List<String>> headerFields = connection.getHeaderFields( );
        List<String> list = headerFields.get("Set-Cookie");
        if(list!=null){
        Object[] array = list.toArray();
        // Whole header values are joined with ";", attributes included: "a=1; Path=/" and "b=2"
        // give "a=1; Path=/;b=2".
        cookie ="";
        for(int i =0; i<array.length; i++){
                if(i!=0)
                    cookie= cookie.concat(";");
                cookie = cookie.concat((String)array[i]);
         }
        }
        if(debug)
            System.out.println("Cookie: " + (cookie==null ? "null" : "[hidden]"));
   }
    
    @Override
    public void handleText(char[] data, int pos) {
        text(new String(data)); 
    }
    
    @Override
    public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attributes, int pos) {
        // Names and values are gathered into parallel arrays of equal length, so simpleTag gets
        // one call per tag with every attribute at the same index.
        int count  = attributes.getAttributeCount();
        String keyNames[] = new String[count];
        String keyValues[] = new String[count];
        Object key;
        Enumeration names = attributes.getAttributeNames();
        for(int i=0;i<count;i++){
            key = names.nextElement();
            keyNames [i] = key.toString();
            keyValues[i] = attributes.getAttribute(key).toString();
        }
        simpleTag(tag.toString(), keyNames, keyValues, count); 
    }
    
    @Override
    public void handleStartTag(HTML.Tag tag, MutableAttributeSet attributes, int pos) {
        int count  = attributes.getAttributeCount();
        Object key;
        Enumeration names = attributes.getAttributeNames();
        // startTag is called once per attribute rather than once per tag, so a start tag with no
        // attributes produces no call at all.
        for(int i=0;i<count;i++){
            key = names.nextElement();
            startTag(tag.toString(), key.toString(), attributes.getAttribute(key).toString());
        }
    }
    
   @Override
   public void handleEndTag(HTML.Tag tag, int pos) {
        endTag(tag.toString());
   }
   
   @Override
   public void handleComment(char[] data, int pos) {
       comment(new String(data));
   }
   
    /**
     * Default hooks only print; each receives the strings produced by the matching handle method.
     */
    protected void text(String text){
        if(debug) System.out.println("Text: " + (text));
    }
   
    protected void simpleTag(String tagName, String names[], String values[], int length){
        if(debug) System.out.print("Simple tag: " + (tagName));
        for(int i =0; i<length; i++){
            if(debug) System.out.print("\tname=" + (names[i]));
            if(debug) System.out.print(", value=" + (values[i]));
            
        }
        if(debug) System.out.println();
    }

    protected void startTag(String tagName, String key, String content){
        if(debug) System.out.println("Start tag: " +(tagName)+" "+(key)+"="+(content));
    }
    
    protected void endTag(String tagName){
        if(debug) System.out.println("End tag: " + (tagName));
    }
    
    protected void comment(String text){
        if(debug) System.out.println("Comment: " + (text));
    }
    

    void printHeaders(HttpURLConnection conn){
        if(!debug)
            return;

        // Index 0 is skipped because HttpURLConnection reports the status line there with a null
        // key; the loop stops at the first index whose key and value are both null.
        int n=1;
        boolean done = false;
        while (!done){
            String headerKey = conn.getHeaderFieldKey(n);
            String headerVal = conn.getHeaderField(n);
            if(headerKey==null && headerVal==null)
                done = true;
            else
                System.out.println("Header: "+headerKey+"="+headerVal);
            n++;
        }
    }
}
