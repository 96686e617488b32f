/*
 * Static helpers for device storage checks, HTTP fetching of JSON and files, stream and file I/O,
 * JSON loading from files, cache or assets, HTML entity cleanup, DES decryption and background zip
 * extraction. openInputStreamFromURLWithContentLength feeds openInputStreamFromURL and both
 * download methods, while copyStream underlies readStringFromInputStream, which in turn backs
 * every JSON loader. Both remote JSON fetchers build their HttpClient from getGeneralHttpParams,
 * so they share its timeouts. Most failures are logged and turned into null or a silent return;
 * fetchRemoteJSONByPost instead throws, and copyAndUnzipToTmpFolder reports failure by passing a
 * null folder to its callback.
 */
package com.lorvotia.android.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.lorvotia.android.disney.education.DEApplication;
import com.lorvotia.android.disney.education.MetaDataCenter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.Key;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {
	/**
	 * Both values are in milliseconds, so connecting and each socket read may take up to 10
	 * seconds.
	 */
	private final static int CONNECT_TIME_OUT=10000,SOCKET_TIME_OUT=10000;
	/**
	 * A read-only mount reports a different state, so this is true only for storage that is
	 * mounted writable.
	 */
	public static boolean hasSDCard4ReadAndWrite(){
		String state=Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	/**
	 * The multi-argument URI constructor quotes characters that are illegal in each part, so a
	 * space in the path becomes %20; if parsing fails, the input comes back unchanged.
	 */
	public static String urlEncode(String url){
        try {
        	URL u=new URL(url);
        	URI uri=new URI(u.getProtocol(),u.getUserInfo(),u.getHost(),u.getPort(),u.getPath(),u.getQuery(),u.getRef());
            url=uri.toURL().toString();
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
        }
        catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return url;
	}
	 /**
	  * contentLength holds the value from getContentLength, which is -1 when the server declares
	  * no length.
	  */
	 public static class OpenInputStreamFromURLResult{
		 InputStream is;
	     int contentLength;
	 }
	public static class MyHostnameVerifier implements HostnameVerifier {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	}
	public static class MyTrustManager implements X509TrustManager{
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)	throws CertificateException { }
	
		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType)	throws CertificateException {}
	
		@Override
		public X509Certificate[] getAcceptedIssuers() { return null; }
		
	}
	
	/**
	 * Returns null on a final status other than 200 or on any I/O error; otherwise the caller owns
	 * the open stream and must close it.
	 */
	private static OpenInputStreamFromURLResult openInputStreamFromURLWithContentLength(String url){
		OpenInputStreamFromURLResult result;
		try {
			String thisUrl=Util.urlEncode(url);
			// The scheme is tested on the original url, but the connection is made to the encoded
			// one.
			if(url.startsWith("https")){
				HttpsURLConnection conn= (HttpsURLConnection) new URL(thisUrl).openConnection();
				result=new OpenInputStreamFromURLResult();
				result.is=conn.getInputStream(); 
			    result.contentLength=conn.getContentLength();
			}
			else{
				// follow redirects manually until a final response arrives
				while(true){
					URL u=new URL(thisUrl);
					HttpURLConnection cnt=(HttpURLConnection) u.openConnection();
					cnt.setInstanceFollowRedirects(true);
					// A 301 or 302 sends the loop round again with the Location header as the new
					// URL; any other non-200 code ends with null.
					if(cnt.getResponseCode()==HttpURLConnection.HTTP_MOVED_TEMP||cnt.getResponseCode()==HttpURLConnection.HTTP_MOVED_PERM){
						thisUrl=cnt.getHeaderField("Location");
					}
					else if(cnt.getResponseCode()!=HttpURLConnection.HTTP_OK){
						Log.d("123","f1");
						return null;
					}
					else{
					    result=new OpenInputStreamFromURLResult();
					    result.is=cnt.getInputStream(); 
					    result.contentLength=cnt.getContentLength();
					    break;
					}
				}
			}
		} catch (MalformedURLException e) {
			Log.d("123","f2="+e.getLocalizedMessage());
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			Log.d("123","f3="+e.getLocalizedMessage());

			return null;
		}
		return result;
	}
	public static InputStream openInputStreamFromURL(String url){
		OpenInputStreamFromURLResult result=openInputStreamFromURLWithContentLength(url);
		return result!=null?result.is:null;
	}
	/**
	 * Only the path of the Uri is used as a file path, and the whole file is buffered in memory;
	 * any error gives null.
	 */
	public static byte[] readBytes(Uri uri) {  
         try {  
            File f=new File(uri.getPath());
            InputStream inputStream = new FileInputStream(f);
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();  
            int bufferSize = 1024;  
            byte[] buffer = new byte[bufferSize];  
   
            int len = -1;  
            while ((len = inputStream.read(buffer)) != -1) {  
                    byteBuffer.write(buffer, 0, len);  
            }  
            inputStream.close();
            return byteBuffer.toByteArray();  
          } catch (Exception e) {  
            e.printStackTrace();  
          }  
          return null;  
    }  
	 
	public static HttpParams getGeneralHttpParams(){
		HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECT_TIME_OUT);	
			HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIME_OUT);
		return httpParameters;
	}
	public static String getFileFormURL(String url){
		int pos=url.lastIndexOf('/')+1;
		return url.substring(pos);
	}
	private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static String formatNow(){
		return dateFormatter.format(new Date());
	}
	/**
	 * Succeeds only when the status is 200, the body parses as a JSON object and its integer
	 * "code" is above zero; every other outcome, including network errors swallowed below, ends in
	 * a bare Exception.
	 */
	public static JSONObject fetchRemoteJSONByPost(String url,List<BasicNameValuePair> params,byte[] uploadData,String fileName,String uploadParamenterName ) throws Exception{
		String strResult=null;
        HttpClient httpclient = new DefaultHttpClient(getGeneralHttpParams());
        HttpPost httpPost = new HttpPost(url);			
		try{
			// Without upload data the params are sent URL-encoded as UTF-8; with data, a multipart
			// body is built instead.
			if(uploadData==null){
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
				httpPost.setEntity(entity);				
			}
			else{
				
				MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);			
				ByteArrayBody binaryBody = new ByteArrayBody(uploadData,fileName);
				// The binary part is added first under uploadParamenterName, then each param as a
				// text part.
				mpEntity.addPart(uploadParamenterName, binaryBody);
				if(params!=null)
					for(BasicNameValuePair ps : params) {
						mpEntity.addPart(ps.getName(), new StringBody(ps.getValue()));
					}
				httpPost.setEntity(mpEntity);	
			}
			HttpResponse response = httpclient.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {     
			    strResult = EntityUtils.toString(response.getEntity(),HTTP.UTF_8);
			}
		} 
		catch (Exception e) { e.printStackTrace(); }
		Log.d("123","url="+url+" ***** ps="+params+" ****** byte[]="+uploadData+(uploadData!=null?","+"bytescount="+uploadData.length:"")+" **** result="+strResult);
		// strResult stays null after a non-200 status or any swallowed exception, so both cases
		// surface here.
		if (strResult==null) throw new Exception();
		JSONObject jsonObj=null;
		try {
			jsonObj = new JSONObject(strResult);
			int code=jsonObj.getInt("code");
			if(code<=0)
				throw new Exception();
		} catch (JSONException e) {
			e.printStackTrace();
			throw new Exception();
		}
		return jsonObj;
	}

	/**
	 * Neither stream is closed here, and any read or write error ends the copy silently, so a
	 * partial copy looks the same as a full one to callers.
	 */
	public static void copyStream(InputStream is,OutputStream os){
		try{
			byte[] buffer=new byte[10240];
			while(true){
				int count=is.read(buffer,0,buffer.length);				
				if(count==-1) break;
				os.write(buffer,0,count);
			}
		}
		catch(Exception e){}
	}
	public static String readStringFromInputStream(InputStream is){
		String ret=null;
		try{
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			copyStream(is,baos);
			// The bytes are decoded with the platform default charset.
			ret=new String(baos.toByteArray());
			// The input is closed here, so callers passing a FileInputStream need not close it.
			is.close();
		}
		catch(Exception e){ e.printStackTrace(); }
		return ret;
	}

	public static final String ALGORITHM_DES = "DES/ECB/PKCS7Padding";
    /**
     * DESKeySpec uses the first 8 bytes of the key string and rejects shorter keys; the cipher
     * runs in ECB mode with PKCS7 padding and any failure is rethrown wrapped.
     */
    public static byte[] decode(String key, byte[] data) throws Exception {
        try {
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            DESKeySpec dks = new DESKeySpec(key.getBytes());
            Key secretKey = keyFactory.generateSecret(dks);
            Cipher cipher = Cipher.getInstance(ALGORITHM_DES);
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }
	public static JSONObject fetchRemoteJSONByGet(String p,String des_code){
		// The parameter is appended with a leading ampersand, so p must already carry a query
		// string.
		if(des_code!=null) p+="&encrypt=5";
		HttpGet httpRequest = new HttpGet(p);
		String strResult=null;
		try{
		    HttpClient httpClient = new DefaultHttpClient(getGeneralHttpParams());
		    HttpResponse httpResponse = httpClient.execute(httpRequest);
		    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
		        strResult = EntityUtils.toString(httpResponse.getEntity(),HTTP.UTF_8);
		}
		catch(Exception e){ e.printStackTrace(); }
		Log.d("123","full url="+p);
		// The body is Base64-decoded, DES-decrypted with des_code and read as UTF-8; if any step
		// throws, strResult keeps the raw body, which is then parsed as is.
		if (des_code!=null){
			try {
				byte[] data=Base64.decode(strResult,Base64.DEFAULT);
				data=Util.decode(des_code, data);				
				strResult=new String(data,"UTF-8");
			}
			catch (UnsupportedEncodingException e1) { e1.printStackTrace(); }
			catch (Exception e) { e.printStackTrace(); }
		}
		if (strResult!=null)
		    try {
		    	return new JSONObject(strResult);
		    }
		    catch (JSONException e1) { e1.printStackTrace(); }
		return  null;
	}
	
	/**
	 * An existing destination file is overwritten from its start; errors are only logged.
	 */
	public static void copyFileFromAssetToPath(String srcPath,File dstFile,Context ctx){
		try{
			InputStream is=ctx.getAssets().open(srcPath);
			if(!dstFile.exists()) dstFile.createNewFile();
			FileOutputStream fos=new FileOutputStream(dstFile);
			Util.copyStream(is, fos);
			fos.close();
			is.close();
			Log.d("123",">>>>>>>>>> file copied from "+srcPath+" to "+dstFile.getAbsolutePath());
		}
		catch(FileNotFoundException e) { e.printStackTrace(); }
		catch(IOException e) { e.printStackTrace(); }
	}
	/**
	 * The stream is closed inside readStringFromInputStream; a missing file or invalid JSON gives
	 * null.
	 */
	public static JSONObject loadJSONFromFile(File file){
		try{
			FileInputStream fis=new FileInputStream(file);
			String s=Util.readStringFromInputStream(fis);
			return new JSONObject(s);
		}
		catch(FileNotFoundException e) { e.printStackTrace(); }
		catch(JSONException e) { e.printStackTrace(); }
		return null;
	}
	public static JSONArray loadJSONArrayFromFile(File file){
		try{
			FileInputStream fis=new FileInputStream(file);
			String s=Util.readStringFromInputStream(fis);
			return new JSONArray(s);
		}
		catch(FileNotFoundException e) { e.printStackTrace(); }
		catch(JSONException e) { e.printStackTrace(); }
		return null;
	}
	/**
	 * Reads a file from the app cache directory by name, with the same null-on-error rule as
	 * loadJSONFromFile.
	 */
	public static JSONObject loadJSONFromCache(String file,Context ctx){
		try{
			File cacheFile=new File(ctx.getCacheDir(),file);
			FileInputStream fis=new FileInputStream(cacheFile);
			String s=Util.readStringFromInputStream(fis);			
			return new JSONObject(s);
		}
		catch(FileNotFoundException e) { e.printStackTrace(); }
		catch(JSONException e) { e.printStackTrace(); }
		return null;
	}
	public static JSONObject loadJSONFromAssetPath(String path,Context ctx){
		try{
			String s=Util.readStringFromInputStream(ctx.getAssets().open(path));
			return new JSONObject(s);
		}
		catch(IOException e) { e.printStackTrace(); } catch (JSONException e) { e.printStackTrace();}
		return null;
	}
	
	/**
	 * Children are deleted first because a directory is removed only once it is empty; for a plain
	 * file listFiles returns null, so it is deleted directly.
	 */
	public static void deleteDir(File file){			
		File[] contents=file.listFiles();
		if(contents!=null)
			for(File f:contents)deleteDir(f);
		file.delete();
	}
	
	public static void deleteCacheFile(String fileName,Context ctx){
		File cacheFile=new File(ctx.getCacheDir(),fileName);
		cacheFile.delete();
	}
	public static Drawable loadDrawableFromCache(String path,Context ctx){
		String tmp=ctx.getCacheDir().getAbsolutePath();
		return Drawable.createFromPath(tmp+File.separator+path);
	}
	/**
	 * Keys are sorted as strings and each value must be a JSON array whose first element is kept,
	 * so {"b":[2],"a":[1,9]} gives [1,2]; string order puts "10" before "9", and a non-array value
	 * gives null.
	 */
	public static ArrayList sortedJOValues(JSONObject jo) {
		try {
			ArrayList list=new ArrayList();
			for (Iterator it=jo.keys();it.hasNext();){
				list.add(it.next());
			}
			Collections.sort(list);
			ArrayList results=new ArrayList();
			for(Object s:list) results.add(jo.getJSONArray((String) s).get(0));
			return results;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	public static String handleHTMLChars(String s,boolean _br){ //_br - whether to keep html <br>
	    // Order matters: "&amp;" is replaced before "&lt;", so "a&amp;lt;b" first becomes "a&lt;b"
	    // and then "a<b".
	    String r=s.replace("&amp;lt;br&amp;gt;","<br>").replace("&amp;","&").replace("&quot;","\"").replace("&nbsp;"," ")
			.replace("&lt;","<").replace("&gt;",">").replace("&rsquo;","'").replace("&#039;", "'").replace("&hellip;", "...").replace("&ndash;","-").replace("&ldquo;", "\"").replace("&rdquo;", "\"");
		// With _br false every "<br>", including those decoded above, becomes a newline.
		return !_br?r.replace("<br>","\n"):r;
	}
	/**
	 * Writes s as UTF-8, replacing any earlier contents of f.
	 */
	public static void writeStrToFile(String s,File f){
		try {
			if(!f.exists()) f.createNewFile();
			FileOutputStream fos=new FileOutputStream(f);
			InputStream is=new ByteArrayInputStream(s.getBytes("UTF-8"));
			copyStream(is,fos);
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public static String readStringFromFile(File f){
		String ret=null;
		try{
			InputStream is=new FileInputStream(f);
			ret=readStringFromInputStream(is);
		}
		catch(Exception e) { e.printStackTrace(); }
		return ret;
	}
	/**
	 * Writes straight into f, so a partial file is visible while downloading; on a read error f is
	 * deleted, but the streams are still closed and the download is logged.
	 */
	public static void downloadContentFromURLToFile(String url,File f){
		OpenInputStreamFromURLResult result=openInputStreamFromURLWithContentLength(url);
		if(result!=null){
			try {
				FileOutputStream fos=new FileOutputStream(f);
				InputStream is=result.is;
				try {
					byte[] buffer=new byte[10240];
					while(true){
						int count=is.read(buffer, 0, buffer.length);
						if(count==-1) break;
						fos.write(buffer, 0, count);
					}
				}
				catch(Exception e) { f.delete(); }
				fos.close();
				
				is.close();
				Log.e("XXX", ">>> download "+url+"==>"+f);
			} catch (FileNotFoundException e) {
				f.delete();
				e.printStackTrace();
			} catch (IOException e) {				
				f.delete();
				e.printStackTrace();
			}
		}
	}
	public interface DownloadDelegate{
		void onProgress(float progress);
		void onFinish(boolean success);
	}
	/**
	 * Progress goes to delegate.onProgress, and the success path and every caught failure report
	 * onFinish once; a null result from opening the URL reports false at once.
	 */
	public static void downloadContentFromURLToFile(String url,File f,DownloadDelegate delegate){
		// The temp file sits in f's own folder, so the final renameTo stays on one filesystem, and
		// the timestamp prefix keeps concurrent downloads of the same name apart.
		File tempFile=new File(f.getParentFile(),String.valueOf(System.currentTimeMillis())+"_"+f.getName()+".tmp");		
		OpenInputStreamFromURLResult result=openInputStreamFromURLWithContentLength(url);
		if(result!=null){
			try {
				if(!tempFile.exists()) tempFile.createNewFile();
				FileOutputStream fos=new FileOutputStream(tempFile);
				InputStream is=result.is;
				long totalBytes=result.contentLength,totalRead=0;
				try {
					byte[] buffer=new byte[10240];
					while(true){
						int count=is.read(buffer, 0, buffer.length);
						if(count==-1) break;
						fos.write(buffer, 0, count);
						totalRead+=count;
						// Progress is a fraction, so 5120 bytes read of 20480 gives 0.25; when the
						// length is unknown (-1) no progress is reported at all.
						float progress=(float)(totalRead*1./totalBytes);
						if(delegate!=null&&totalBytes>0) delegate.onProgress(progress);
					}
				}
				catch(Exception e) { 
					tempFile.delete();
					f.delete();
				}
				fos.close();
				
				is.close();
				if(f.exists()) f.delete();
				// After a read error the temp file has already been deleted, so this rename fails
				// and onFinish(false) follows.
				boolean b=tempFile.renameTo(f);
				if(b) { if(delegate!=null) delegate.onFinish(true); }
				else { f.delete(); tempFile.delete(); if(delegate!=null) delegate.onFinish(false); } 
				Log.e("XXX", ">>> download "+url+"==>"+f);
			} catch (FileNotFoundException e) {
				f.delete();
				tempFile.delete();
				e.printStackTrace();
				if(delegate!=null) delegate.onFinish(false);
			} catch (IOException e) {				
				f.delete();
				tempFile.delete();
				e.printStackTrace();
				if(delegate!=null) delegate.onFinish(false); 
			}
		}
		else if(delegate!=null) delegate.onFinish(false);
	}
	
	/**
	 * Creates cache/temp under the application's cache directory on first use and returns it
	 * either way.
	 */
	public static File getTmpFolder(){
		File outputDir=DEApplication.getContext().getCacheDir();
		File tempFolder=new File(outputDir,"temp");
		if(!tempFolder.exists()){
			boolean b=tempFolder.mkdirs();
			Log.e("XXX","create temp folder:"+tempFolder+"  result="+b);
		}
		return tempFolder;
	}

	/** Throws if an entry of the zip would be written outside folder. */
	public static void checkZipEntriesInside(ZipFile zipFile,File folder) throws ZipException{
		// Every header is checked before extraction starts, so one bad name rejects the whole
		// archive and nothing is written.
		for(Object h:zipFile.getFileHeaders())
			if(!MetaDataCenter.isInsideFolder(folder,new File(folder,((FileHeader)h).getFileName())))
				throw new ZipException("entry outside "+folder+": "+((FileHeader)h).getFileName());
	}

	/**
	 * Runs on a new thread, so completion is called on that thread, not the caller's; it receives
	 * the extraction folder, or null on any failure.
	 */
	public static void copyAndUnzipToTmpFolder(final File srcZipFile,final UnzipCompletion completion){
		new Thread(){
			@Override
			public void run(){
				try{
					ZipFile zipFile=new ZipFile(srcZipFile);
					if(zipFile.isEncrypted()) zipFile.setPassword("ZIP_PASSWORD");
					File outputDir=Util.getTmpFolder();
					// one extraction folder per zip path, so repeated calls reuse it
					String md5=SecurityUtil.md5(srcZipFile.getAbsolutePath());
					File destFolder=new File(outputDir,md5);
					// An existing folder is treated as a finished extraction and returned without
					// checking its contents.
					if(destFolder.exists()){
						Log.e("XXX",destFolder+" exist");
	                    if(completion!=null) completion.onZipFileCopiedAndUnziped(srcZipFile, destFolder);
		                return;
					}
					else{
						Log.e("XXX",destFolder+" NOT exist");
						// If the folder cannot be created, nothing is extracted and completion
						// gets null.
						boolean b=destFolder.mkdirs(); 
						if(b){
							String dest=destFolder.getPath();
							try{
								checkZipEntriesInside(zipFile,destFolder);
								zipFile.extractAll(dest);
							}
							catch(ZipException e){
								// a half-extracted folder would be taken as done by the next call
								deleteDir(destFolder);
								throw e;
							}
						}
						if(completion!=null) completion.onZipFileCopiedAndUnziped(srcZipFile, b?destFolder:null);
					}
				}
				catch(Exception e){
					e.printStackTrace();
                    // ZipExceptions rethrown after cleanup land here too, so every failure reaches
                    // completion exactly once with null.
                    if(completion!=null) completion.onZipFileCopiedAndUnziped(srcZipFile, null);
				}
			}
		}.start();
	}
}
