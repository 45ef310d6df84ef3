/*
 * Sends one HTTP request to the password manager and returns the reply as a JSONObject. Every
 * public verb method funnels into the four-argument connect. That method reads proxy settings from
 * CredentialProvider, opens the connection directly or through an authenticated HTTP proxy, sets
 * timeouts and headers, writes form-encoded body parameters and reads the whole reply. Failures at
 * any stage are logged and end in a null return instead of an exception, so callers get null both
 * for errors and for empty replies. One shared instance is handed out by getInstance.
 */
package com.me.cp.connector;

import com.me.cp.CredentialProvider;
import com.me.cp.pojo.ProxyProperties;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class HTTPConnector
{
    private static Logger logger = Logger.getLogger(HTTPConnector.class.getName());

    /**
     * Created on the first getInstance call and reused afterwards; the class keeps no per-request
     * fields, so sharing it carries nothing from one request to the next.
     */
    private static HTTPConnector instance = null;

    public static final String GET = "GET", PUT = "PUT", POST = "POST", DELETE = "DELETE";

    private HTTPConnector(){

    }

    public static HTTPConnector getInstance(){
        if(instance == null){
            instance = new HTTPConnector();
        }
        return instance;
    }

    public JSONObject get(final String url_string, final HashMap<String,String> auth_headers){
        return connect(url_string, auth_headers, GET);
    }

    /**
     * A GET carries no body (writing one turns the request into a POST), so the parameters are
     * URL-encoded into the query string.
     */
    public JSONObject get(final String url_string, final HashMap<String,String> auth_headers, final JSONObject body_params){
        StringBuilder url_builder = new StringBuilder(url_string);
        if(body_params != null){
            for(String key : body_params.keySet()){
                url_builder.append(url_builder.indexOf("?") < 0 ? "?" : "&").append(key).append("=").append(URLEncoder.encode(body_params.get(key).toString(), StandardCharsets.UTF_8));
            }
        }
        return connect(url_builder.toString(), auth_headers, GET);
    }

    public JSONObject put(final String url_string, final HashMap<String,String> auth_headers){
        return connect(url_string, auth_headers, PUT);
    }

    public JSONObject put(final String url_string, final HashMap<String,String> auth_headers, final JSONObject body_params){
        return connect(url_string, auth_headers, PUT, body_params);
    }

    public JSONObject post(final String url_string, final HashMap<String,String> auth_headers){
        return connect(url_string, auth_headers, POST);
    }

    public JSONObject post(final String url_string, final HashMap<String,String> auth_headers, final JSONObject body_params){
        return connect(url_string, auth_headers, POST, body_params);
    }

    public JSONObject delete(final String url_string, final HashMap<String,String> auth_headers){
        return connect(url_string, auth_headers, DELETE);
    }

    public JSONObject delete(final String url_string, final HashMap<String,String> auth_headers, final JSONObject body_params){
        return connect(url_string, auth_headers, DELETE, body_params);
    }

    public JSONObject connect(final String url_string, final HashMap<String,String> auth_headers, final String request_method){
        return connect(url_string, auth_headers, request_method, null);
    }

    public JSONObject connect(final String url_string, final HashMap<String,String> auth_headers, final String request_method, final JSONObject body_params){
        // Starts as direct and switches to the proxy only when the settings load and report
        // proxying enabled. If loading throws, or no settings object comes back so the check
        // throws, the request goes direct.
        boolean is_direct_connection = true;
        ProxyProperties proxyProp = null;
        try{
            proxyProp = CredentialProvider.getInstance().getProxyProps();
            if(proxyProp.isProxy_enabled()){
                is_direct_connection = false;
            }
        }
        catch (Exception e){
            logger.log(Level.SEVERE, "Exception while getting proxy settings due to, ", e);
        }
        HttpURLConnection connection = null;
        DataOutputStream dos = null;
        InputStream input_stream = null;
        Proxy proxy = null;
        URL url = null;
        if(is_direct_connection){
            try{
                url = new URL(url_string);
                // NO_PROXY bypasses any JVM-wide proxy selector, so a disabled proxy setting means
                // no proxy at all.
                connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            }
            catch (Exception e){
                logger.log(Level.SEVERE, "Exception while opening through direct connection to password manager ", e);
            }
        }
        else{
            try{
                final String proxy_servername = proxyProp.getProxy_host();
                final Integer proxy_serverport = proxyProp.getProxy_port();
                final String proxy_username = proxyProp.getProxy_username();
                final String proxy_password = proxyProp.getProxy_password();
                // Answers the proxy's credential challenge with the stored user name and password;
                // it is attached to this one connection, not installed JVM-wide.
                Authenticator proxyAuthenticator = new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(proxy_username, proxy_password.toCharArray());
                    }
                };
                url = new URL(url_string);
                SocketAddress addr = new InetSocketAddress(proxy_servername, proxy_serverport);
                proxy = new Proxy(Proxy.Type.HTTP, addr);
                connection = (HttpURLConnection) url.openConnection(proxy);
                connection.setAuthenticator(proxyAuthenticator);
            }
            catch (Exception e){
                logger.log(Level.SEVERE, "Exception while opening through proxy connection to password manager ", e);
            }
        }

        try{
            // If opening failed above, connection is still null here, so this call throws and the
            // outer catch turns that into a null return. Timeouts are 10 seconds to connect and 60
            // seconds to read.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(60000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod(request_method);
            // Every request is labeled as form data, which matches how body parameters are encoded
            // below; any auth header with the same name, set afterwards, replaces it.
            connection.setRequestProperty ( "Content-Type", "application/x-www-form-urlencoded");
            if(auth_headers != null && auth_headers.size() > 0)
            {
                for(String key : auth_headers.keySet()){
                    connection.setRequestProperty(key, auth_headers.get(key));
                }
            }
            if(body_params != null)
            {
                try{
                    StringBuilder postData = new StringBuilder();
                    for(String key : body_params.keySet()){
                        // Builds "a=1&b=x+y" by putting the separator before every pair but the
                        // first.
                        if (postData.length() != 0) {
                            postData.append('&');
                        }
                        postData.append(key).append("=").append(URLEncoder.encode(body_params.get(key).toString(), "UTF-8"));
                    }
                    connection.setRequestProperty ("Content-Length", String.valueOf(postData.toString().getBytes()
                            .length));
                    // Getting the output stream sends the body. A failure here is only logged, and
                    // the code still goes on to read a reply.
                    dos = new DataOutputStream(connection.getOutputStream());
                    dos.writeBytes(postData.toString());
                    dos.flush();
                }catch(Exception e){
                    logger.log(Level.SEVERE, "Exception while sending body params ", e);
                }
            }
            // For an error status (400 or above), HttpURLConnection throws here, so error replies
            // also end as a null return and are never parsed.
            input_stream = connection.getInputStream();
            BufferedReader buffered_reader = new BufferedReader(new InputStreamReader(input_stream, StandardCharsets.UTF_8));
            StringBuffer buffer = new StringBuffer(500);
            String line = null;
            // readLine drops line breaks, so a multi-line reply is joined into one string before
            // parsing.
            while ((line = buffered_reader.readLine()) != null) {
                buffer.append(line);
            }
            String response_string = buffer.toString();
            // An empty or whitespace-only body yields null, the same value returned on failure.
            if (response_string == null || "".equals(response_string.trim())){
                return null;
            }
            try{
                return new JSONObject(response_string);
            }
            catch(Exception e){
                // A body that is not a JSON object, such as plain text or a JSON array, is still
                // returned, wrapped as {"response_string": body}.
                JSONObject return_json = new JSONObject();
                return_json.put("response_string", response_string);
                return return_json;
            }
        }
        catch(Exception ee){
            logger.log(Level.SEVERE, "Exception while opening the inputstream of password manager", ee);
            return null;
        }
        finally{
            // Runs on every path, including the returns above, so streams are closed and the
            // connection is released.
            try{
                if(dos != null){
                    dos.close();
                }
                if(input_stream != null){
                    input_stream.close();
                }
                if(connection != null){
                    connection.disconnect();
                }
            }catch(Exception ee){
                logger.log(Level.SEVERE, "Exception while closing connections : ", ee);
            }

        }
    }
}
