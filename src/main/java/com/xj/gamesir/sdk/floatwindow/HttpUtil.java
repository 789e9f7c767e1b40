/*
 * Sends a POST with optional URL-encoded UTF-8 form fields and returns the response body decoded
 * as UTF-8. Timeouts are given in seconds and converted to milliseconds. Caught encoding, protocol
 * and I/O errors are printed and yield the empty string, and the client's connection manager is
 * shut down afterwards.
 */
package com.xj.gamesir.sdk.floatwindow;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;

public class HttpUtil {

	private static final String USER_AGENT = "xjappstore";

	/**
	 * 采用post请求数据，params提交的参数，返回类型为string
	 */
	public static String Post(String url, List<NameValuePair> params,
			int connectTimeout, int dataTimeout) {

		// 声明requst请求
		HttpPost request = new HttpPost(url);
		request.setHeader("User-Agent", USER_AGENT);

		// Stays empty if a caught exception happens before the body is decoded.
		String content = "";
		// Seconds to milliseconds: a connectTimeout of 5 gives 5000 ms to open the connection, and
		// dataTimeout sets the socket read timeout the same way.
		int timeoutConnection = connectTimeout * 1000;
		// 设置链接超时，设置请求超时 以毫秒为单位
		int timeoutSocket = dataTimeout * 1000;// 数据连接

		HttpParams httpParameters = new BasicHttpParams();
		HttpClient client = null;
		try {
			// 设置将要提交的参数
			if(params != null){
				// With null params the request is sent without a body.
				request.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
			}
			// 设置请求参数
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			// 声明httpclient 的请求的实体
			client = new DefaultHttpClient(httpParameters);
			// 获得服务器返回的response
			HttpResponse response = client.execute(request);

			// 返回得到的实体
			HttpEntity entity = response.getEntity();
			InputStream inputStream = entity.getContent();
			BufferedInputStream bis = new BufferedInputStream(inputStream);
			// 将bis写入buf
			ByteArrayBuffer baf = new ByteArrayBuffer(50);
			// 每次读取的字节
			int read;
			// 读取到-1则读取完毕 结束循环
			while ((read = bis.read()) != -1) {
				// Reads one byte at a time; the buffered stream keeps each read from going to the
				// socket, and the buffer grows past its initial 50 bytes as needed.
				baf.append(read);
			}
			// 获取response中传过来的数据
			content = EncodingUtils.getString(baf.toByteArray(), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Shutting the client down also closes the response's connection and stream.
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}

		return content;
	}

}
