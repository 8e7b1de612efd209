/*
 * Static helpers over Apache HttpClient. Each public call builds a fresh client with its own
 * thread-safe pool through getHttpClient, runs exactly one request, and shuts that pool down in
 * finally. The form POST and the plain GET return the body text or null. File upload turns every
 * failure into a result XML and returns it parsed as ResultData. Image GET returns a Bitmap or
 * null. Each client is also placed in a shared set that shutdown walks.
 */
package com.fenrivo.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.fenrivo.bean.ErrData;
import com.fenrivo.bean.ResultData;
import com.fenrivo.bean.XMLData;
import com.fenrivo.inc.Constant;
import com.fenrivo.xml.PullXmlService;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * 网络通信工具类
 * 
 */
public class HttpManager {
	/**
	 * Used as the protocol content charset; the POST body and its reply use a literal "UTF-8"
	 * instead.
	 */
	private static final String CHARSET = "UTF-8";
	/**
	 * Generated once at class load, so every upload from this process shares one boundary;
	 * MP_BOUNDARY adds the leading "--" and END_MP_BOUNDARY also adds the trailing "--", as
	 * multipart bodies require.
	 */
	private static final String BOUNDARY = UUID.randomUUID().toString(); // 边界标识
	private static final String MULTIPART_FORM_DATA = "multipart/form-data";
	private static final String MP_BOUNDARY = "--" + BOUNDARY;
	private static final String END_MP_BOUNDARY = "--" + BOUNDARY + "--";
	/**
	 * Limits apply within one client's pool, and a pool serves only one request, so they rarely
	 * bind.
	 */
	private static final int MAX_TOTAL_CONNECTIONS = 30;
	/**
	 * Milliseconds to wait for a free pooled connection.
	 */
	private static final int CONN_MANAGER_TIMEOUT = 1000;
	/**
	 * 8 KB socket buffer per connection.
	 */
	private static final int DEFAULT_SOCKET_BUFFER_SIZE = 8192;
	/** 已创建的 HttpClient（弱引用，请求结束后可被回收），供 shutdown 一起关闭 */
	private static final Set<HttpClient> clients = Collections
			.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<HttpClient, Boolean>()));
	
	/**
	 * 获取HttpClient对象
	 * 
	 */
	public static synchronized HttpClient getHttpClient() {
		// The system http.agent value becomes the User-Agent; the property may be absent, which
		// gives null.
		String userAgent = System.getProperties().getProperty("http.agent");
		HttpParams params = new BasicHttpParams();
		// 设置基本参数
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, CHARSET);
		// POST bodies wait for the server's 100 Continue (or a short library timeout) before the
		// body is sent.
		HttpProtocolParams.setUseExpectContinue(params, true);
		HttpProtocolParams.setUserAgent(params, userAgent);
		// 超时设置
		/* 从连接池中取连接的超时时间 */
		ConnManagerParams.setTimeout(params, CONN_MANAGER_TIMEOUT);
		/* 最大连接数 */
		ConnManagerParams.setMaxTotalConnections(params, MAX_TOTAL_CONNECTIONS);
		// At most 10 connections per host within the 30 total.
		ConnPerRouteBean connPerRoute = new ConnPerRouteBean(10);
		ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
		/* 连接超时 */
		HttpConnectionParams.setConnectionTimeout(params, Constant.CONNECT_TIMEOUT);
		/* 请求超时 */
		HttpConnectionParams.setSoTimeout(params, Constant.READ_TIMEOUT);
		// Pooled connections are not probed before reuse, which saves a read per request. Here
		// each client is shut down after one use, so reuse is rare.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		// 设置是否启用Nagle Algorithm
		HttpConnectionParams.setTcpNoDelay(params, true);
		HttpConnectionParams.setSocketBufferSize(params,DEFAULT_SOCKET_BUFFER_SIZE);
		// Redirects are off by default. HttpGetImg turns them back on for its own client only.
		HttpClientParams.setRedirecting(params, false);
		// 设置我们的HttpClient支持HTTP和HTTPS两种模式
		SchemeRegistry schReg = new SchemeRegistry();
		// Plain http on port 80 is always registered, before the https attempt below, so http
		// works even if that attempt fails.
		schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		// If the SSL factory cannot be set up, only "http" is registered and https requests fail
		// later at execute.
		try{
	        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();  
			schReg.register(new Scheme("https", sf, 443));
		} catch (Exception ex){
			ex.printStackTrace();
		}
		
		// 使用线程安全的连接管理来创建HttpClient
		ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
		// A new connection manager per call means no pool or connection is shared between
		// requests.
		HttpClient client = new DefaultHttpClient(conMgr, params);
		// Registered before it is returned, so shutdown can reach it while its request runs.
		clients.add(client);
		return client;
	}
	
	/**
	 * 关闭所有已创建的 HttpClient，进行中的请求随之中断并返回失败（null）
	 */
	public static void shutdown() {
		// Iterating a synchronizedSet requires holding its own lock, and getHttpClient's add waits
		// meanwhile.
		synchronized (clients) {
			for (HttpClient client : clients) {
				client.getConnectionManager().shutdown();
			}
			// Clearing stops the same clients from being shut down again by a later call.
			clients.clear();
		}
	}

	/**
	 * 请求数据
	 * @param postUrl
	 * @param nameValuePairs
	 * @return
	 */
	public static String HttpResponse(String postUrl,List<NameValuePair> nameValuePairs) {
		// Returns null on a non-200 status, on a missing entity and on every caught exception, so
		// callers cannot tell these cases apart.
		String re = null;

		// The client made here is shut down in this method's finally, so it must not be kept or
		// reused by callers.
		HttpClient httpclient = getHttpClient();
		HttpPost httppost = new HttpPost(postUrl);
		try {
			/*
			 * 添加 请求参数
			 */
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs,"UTF-8");
			// The pairs go into the body as a form-encoded entity in UTF-8.
			httppost.setEntity(entity);
			HttpResponse response = httpclient.execute(httppost);
			// Only status 200 is read. Any other status, redirects included since redirecting is
			// off, leaves re null.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity resEntity = response.getEntity();
				if(resEntity == null){
					re = null;
				} else {
					// UTF-8 is the fallback when the response declares no charset; a declared
					// charset takes precedence.
					re = EntityUtils.toString(resEntity, "UTF-8");
				}
			} else {
				Log.e("HttpConnection",
						"HttpClient 连接错误 #:"
								+ response.getStatusLine().toString());
			}
		} catch (UnsupportedEncodingException e) {
			// This catch and the ClientProtocolException one stay above the IOException catch
			// because both types are its subclasses; reversed, the code would not compile.
			e.printStackTrace();
			Log.e("HttpConnection", "HttpClient 连接错误 #:" + e);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Log.e("HttpConnection", "HttpClient 连接错误 #:" + e);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("HttpConnection", "HttpClient 连接错误 #:" + e);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Log.e("HttpConnection", "HttpClient url 含有非法字符" + e);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("HttpConnection", "HttpClient 连接错误 #:", e);
		} finally {
			// Closes the pool built for this call, which also frees the connection whether or not
			// the body was read.
			httpclient.getConnectionManager().shutdown();
		}
		return re;
	}
	
	/**
	 * 上传文件
	 * @param postUrl 
	 * @param file 文件路径
	 * @param fileName 保存的文件名字
	 * @return ResultData 文件路径为空时返回null
	 */
	public static ResultData HttpPostFile(String postUrl,String file,String fileName) {
		// Both stay null when the path is empty, so the caller then gets null rather than a
		// failure result.
		String strResult = null;
		ResultData ud = null;
		
		HttpClient httpclient = getHttpClient();
		HttpPost post = new HttpPost(postUrl);
		ByteArrayOutputStream bos = null;
		
		try {
			// The whole body is assembled here; 50 KB is only the starting capacity and the buffer
			// grows as needed.
			bos = new ByteArrayOutputStream(1024 * 50);
			// An empty or null path returns null before any request is sent; the finally block
			// still shuts the pool down.
			if (!TextUtils.isEmpty(file)) {
				// 文件类型（边界标识）固定为此，并加上生成的字符串边界
				post.setHeader("Content-Type", MULTIPART_FORM_DATA+ "; boundary=" + BOUNDARY);
				// 转换图片形式
				Bitmap bf = BitmapFactory.decodeFile(file);
				// 生成图片数据内容
				imageContentToUpload(bos, bf,fileName);
			} else {
				return null;
			}
			// 转换上传形式
			byte[] data = bos.toByteArray();
			// Nulling bos keeps the finally block from closing it a second time.
			bos.close();
			bos = null;
			
			// ByteArrayEntity sets no content type of its own; the multipart Content-Type with the
			// boundary was set on the request above.
			post.setEntity(new ByteArrayEntity(data));
			// The whole multipart body is already in memory, so upload size is bounded by heap.
			HttpResponse response = httpclient.execute(post);
			StatusLine status = response.getStatusLine();
			int statusCode = status.getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				// read handles a gzip-encoded reply before the text is parsed below.
				strResult = read(response);
			} else {
				Log.e("HttpConnection", "HttpClient 连接错误 #:" + status);
				// Failures are turned into a result XML string, so they are parsed below the same
				// way as a server reply. Apart from an empty path, the only other way to get null
				// is an empty 200 body.
				strResult = XMLData.getResultData(XMLData.RESULT_FAILURE, ErrData.CONN_STATUS_CODE);
			}
		} catch (MalformedURLException e) {
			// MalformedURLException must be caught before IOException, its superclass. Each
			// exception type writes its own ErrData code into the failure XML.
			e.printStackTrace();
			Log.e("HttpConnection", "上传错误:URL格式异常");
			strResult = XMLData.getResultData(XMLData.RESULT_FAILURE, ErrData.MALFORMED_URL);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Log.e("HttpConnection", "地址错误: " + postUrl);
			strResult = XMLData.getResultData(XMLData.RESULT_FAILURE, ErrData.URL);
		} catch (IOException e) {
			e.printStackTrace();
			Log.d("HttpConnection", "上传错误:" + e.getStackTrace());
			strResult = XMLData.getResultData(XMLData.RESULT_FAILURE, ErrData.I_O);
		} catch (Exception e) {
			// A file that BitmapFactory cannot decode gives a null Bitmap, so compress throws
			// NullPointerException and the upload ends here with HTTP_URL_CONN_EXCEPTION.
			e.printStackTrace();
			Log.e("HttpConnection", "请求" + postUrl + "异常");
			strResult = XMLData.getResultData(XMLData.RESULT_FAILURE, ErrData.HTTP_URL_CONN_EXCEPTION);
		} finally {
			// bos is still set here only when an exception struck before it was nulled, or on the
			// empty-path return.
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
				}
			}
			// Runs on every path, the early return for an empty path included.
			httpclient.getConnectionManager().shutdown();
		}
		
		if(strResult != null && strResult.length() > 0){
			// Pre-assigned so the catch has an object to mark as failed if parsing throws.
			ud = new ResultData();
			try {
				// If getResultInfo returns null, ud becomes null even though the body was
				// non-empty.
				ud = PullXmlService.getResultInfo(strResult);
			} catch (Exception e) {
				e.printStackTrace();
				ud.setResultSuccess(false);
				ud.setMessage(ErrData.XML_PULL);
			}
		}

		// Non-null whenever a request was sent and produced some text, so callers check
		// isResultSuccess rather than null.
		return ud;
	}

	/**
	 * 获取网络数据
	 * 
	 */
	public static String HttpResponse(String getUrl) {
		// The full URL, query included, goes to the debug log.
		Log.d("HttpConnection", "HttpClient GET url:" + getUrl);
		String result = null;
		HttpClient httpclient = getHttpClient();
		try {
			HttpGet httpRequest = new HttpGet(getUrl);
			HttpResponse response = httpclient.execute(httpRequest);
			// As in the POST version, any status other than 200 gives null.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// Without an explicit charset, EntityUtils uses the charset the response declares,
				// falling back to ISO-8859-1.
				result = EntityUtils.toString(response.getEntity());
			} else {
				Log.e("HttpConnection", "HttpClient 连接错误 #:"
						+ response.getStatusLine().toString());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Log.e("HttpConnection", "HttpClient 连接错误 #:" + e);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("HttpConnection", "HttpClient 连接错误 #:" + e);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Log.e("HttpConnection", "HttpClient url 含有非法字符" + e);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("HttpConnection", "HttpClient 连接错误 #:", e);
		} finally {
			// Runs after the body was read into result, so the string is complete before the
			// connection closes.
			httpclient.getConnectionManager().shutdown();
		}

		return result;
	}

	/**
	 * 通过url,获取网络图片
	 * 
	 * @param imgUrl
	 * @return
	 */
	public static Bitmap HttpGetImg(String imgUrl) {
		HttpClient httpclient = getHttpClient();
		// These are the params built in getHttpClient for this client alone, so the change does
		// not reach other requests.
		HttpParams httpParameters = httpclient.getParams();
		// Redirects are switched on only for this client, because image URLs may point elsewhere.
		httpParameters.setParameter(ClientPNames.HANDLE_REDIRECTS, true);
		InputStream is = null;
		Bitmap bitmap = null;
		// Set only after a 200 reply was decoded; every failure path leaves it false.
		boolean isDown = false;
		try {
			HttpGet httpRequest = new HttpGet(imgUrl);
			HttpResponse response = httpclient.execute(httpRequest);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity httpEntity = response.getEntity();
				is = httpEntity.getContent();
				// decodeStream returns null for data it cannot decode, so a 200 response can still
				// yield a null bitmap.
				bitmap = BitmapFactory.decodeStream(is);
				isDown = true;
			} else {
				Log.e("HttpConnection",
						"HttpClient 连接错误 1#:"
								+ response.getStatusLine().toString());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Log.e("HttpConnection", "HttpClient 连接错误 2#:" + e);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("HttpConnection", "HttpClient 连接错误 3#:" + e);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Log.e("HttpConnection", "HttpClient url 含有非法字符" + e);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("HttpConnection", "HttpClient 连接错误 4#:", e);
		} finally {
			// The stream is closed before the pool is shut down.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			httpclient.getConnectionManager().shutdown();
		}
		// The result is null unless the 200 branch ran to its end.
		if (!isDown) {
			if (bitmap != null) {
				bitmap.recycle();
			}
			bitmap = null;
		}
		return bitmap;
	}

	// 适用于图片上传
	private static void imageContentToUpload(OutputStream out, Bitmap bitmap, String fileName) throws Exception {
		// 这段意思参考HTTP协议标准
		StringBuilder temp = new StringBuilder();
		// Part layout: boundary line, Content-Disposition with field name "Filedata" and the given
		// file name, Content-Type, a blank line, then the image bytes.
		temp.append(MP_BOUNDARY).append("\r\n");
		// The field name Filedata and the given fileName are what the server receives for this
		// part.
		temp.append("Content-Disposition: form-data; name=\"Filedata\"; ");
		temp.append("filename=\"").append(fileName).append("\"\r\n");
		// Always image/jpeg, matching the JPEG compress below, whatever format the source file
		// had.
		String filetype = "image/jpeg";
		temp.append("Content-Type: ").append(filetype).append("\r\n"); // 这里要注意：不同类型的文件这个要跟着变
		temp.append("\r\n");
		// 将参数头的数据写入到输出流中
		byte[] res = temp.toString().getBytes();
		int rtn = 0;
		BufferedInputStream bis = null;
		try {
			// Quality 100 re-encodes the decoded image as JPEG, so the uploaded bytes differ from
			// the file on disk.
			out.write(res);
			// 将上传文件的数据写入到输出流中;
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			// 上传完毕后添加换行
			out.write("\r\n".getBytes());
			// 添加分隔符
			temp = new StringBuilder();
			// The CRLF written just after the image belongs to the closing boundary, so the file
			// ends with the image's last byte.
			temp.append(END_MP_BOUNDARY);
			// 写上结尾标识
			out.write(temp.toString().getBytes());
		} catch (IOException e) {
			// The wrapper is a plain Exception, so HttpPostFile's IOException catch does not see
			// it; a write failure ends in the generic catch with HTTP_URL_CONN_EXCEPTION.
			throw new Exception(e);
		} finally {
			if (rtn != 0) {
				try {
					bis.close();
				} catch (IOException e) {
					throw new Exception(e);
				}
			}
		}
	}
	
	/**
     * 获取 返回的内容
     */
    private static String read(HttpResponse response) throws Exception {
		// The caller only invokes this on a 200 reply.
		HttpEntity entity = response.getEntity();
		InputStream inputStream;
		String result = "";
		try {		
			inputStream = entity.getContent();
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			
			Header header = response.getFirstHeader("Content-Encoding");
			
			// The gzip check is a case-insensitive substring match on the first Content-Encoding
			// header, so "GZIP" or "x-gzip" also trigger decompression.
			if (header != null && header.getValue().toLowerCase().indexOf("gzip") > -1) { // 使用GZIP解压缩
				inputStream = new GZIPInputStream(inputStream);
			}
	
			// 将响应内容读入内存
			int readBytes = 0;
			// The body is read in 512-byte chunks and kept whole in memory.
			byte[] sBuffer = new byte[512];
			while ((readBytes = inputStream.read(sBuffer)) != -1) {
				content.write(sBuffer, 0, readBytes);
			}
			// Decoded with the platform default charset, not the charset declared in the response.
			result = new String(content.toByteArray());
		} catch (IllegalStateException e) {
			// As in imageContentToUpload, the wrapping sends read failures to HttpPostFile's
			// generic catch rather than its IOException one.
			throw new Exception(e);
		} catch (IOException e) {
			throw new Exception(e);
		}
		
		return result;
    }
}
