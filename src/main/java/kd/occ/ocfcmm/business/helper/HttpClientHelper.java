/*
 * Wraps outbound HTTP calls on Apache HttpClient and adds string AES helpers for payloads. Every
 * request builds a new client through createHttpClient and applies the shared requestConfig.
 * postFile sends multipart form data and returns the raw body, postjson and get parse the body
 * into ElecHttpResult, and getInputStreamByWebUrl hands back the response stream. Failures are
 * logged and turned into null or a getErrorMsg result, not thrown.
 */
package kd.occ.ocfcmm.business.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.AESUtils;
import kd.occ.ocfcmm.business.pojo.ElecHttpResult;
import kd.occ.ocfcmm.business.pojo.FormDataEntity;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * http请求相关
 */
public class HttpClientHelper {

	private static Log logger = LogFactory.getLog(HttpClientHelper.class);

	/**
	 * Timeouts are in milliseconds: 180000 allows three minutes of socket inactivity and 5000
	 * allows five seconds to connect, for every request in this class.
	 */
	private static RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(180000).setConnectTimeout(5000).build();


	/**
	 * AES加密
	 */
	public static String encryptAES(String key, String data){
		String encode = null;
		try {
			// The key text is Base64-encoded before AESUtils uses it, and the cipher text is then
			// URL-encoded so it can travel in a URL or form field. decryptAES undoes these steps
			// in reverse order with the same key derivation.
			encode = AESUtils.encrypt(data,Base64.getEncoder().encodeToString(key.getBytes("utf-8")));
			encode = URLEncoder.encode(encode, "utf-8");
			logger.info("加密后：" + encode);
		} catch(Exception er) {
			logger.error("AES加密失败",er);
			return null;
		}
		return encode;
	}

	/**
	 * AES解密
	 */
	public static String decryptAES(String key, String data) {
		String decode = null;
		try {
			data = URLDecoder.decode(data, "utf-8");
			decode = AESUtils.decrypt(data,Base64.getEncoder().encodeToString(key.getBytes("utf-8")));
			// Logs only the length of the plain text, or 0 when decryption yields null.
			logger.info("解密后：" + (decode == null ? 0 : decode.length()));
		}catch (Exception e){
			logger.error("AES解密失败",e);
			return null;
		}
		return decode;
	}

	/**
	 * 发送form格式数据
	 */
	public static String postFile(String url, Map<String, String> headers, List<FormDataEntity> formDatas,FormDataEntity file) {
		// A null file ends the call before any request is made. Form fields become JSON-typed text
		// parts, and the file becomes a stream part only when its stream is not null.
		if(file == null) return null;
		HttpClient httpclient = createHttpClient();
		HttpPost httppost = new HttpPost(url);
		// try-with-resources closes the file stream once the request has been sent or has failed.
		try (InputStream inputStream = file.getValueInputStream()) {
			httppost.setConfig(requestConfig);
			if (headers != null && headers.size() > 0) {
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					httppost.setHeader(entry.getKey(), entry.getValue());
				}
			}
			MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
			if (formDatas != null && !formDatas.isEmpty()) {
				for (FormDataEntity e : formDatas) {
					reqEntity.addPart(e.getAttribute(), new StringBody(e.getValueString(), ContentType.APPLICATION_JSON));
				}
			}
			if(inputStream != null) {
				reqEntity.addPart(file.getAttribute(), new InputStreamBody(inputStream, file.getFileName()));
			}
			httppost.setEntity(reqEntity.build());
			HttpResponse response = httpclient.execute(httppost);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return null;
			}
			HttpEntity resEntity = response.getEntity();
			String result = EntityUtils.toString(resEntity);
			EntityUtils.consume(resEntity);
			return result;
		} catch (Exception ex) {
			logger.error("Failed to post formdata.", ex);
			return null;
		} finally {
			// Runs on success, on failure and on the early non-200 return alike.
			httppost.releaseConnection();
		}

	}

	public static ElecHttpResult postjson(String url, Map<String, String> header, String json) {
		// If no exception occurs and the status is neither 200 nor 504, this empty ElecHttpResult
		// is returned unchanged.
		ElecHttpResult result = new ElecHttpResult();
		String data = "";
		HttpClient client = createHttpClient();
		HttpPost post = new HttpPost(url);
		post.setConfig(requestConfig);
		try {
			if (header != null && !header.isEmpty()) {
				Iterator<Map.Entry<String, String>> iterator = header.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, String> next = iterator.next();
					post.setHeader(next.getKey(), next.getValue());
				}
			}
			StringEntity se = new StringEntity(json, ContentType.APPLICATION_JSON);
			post.setEntity(se);
			HttpResponse response = client.execute(post);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity resEntity = response.getEntity();
				data = EntityUtils.toString(resEntity);
				result = JSON.parseObject(data, ElecHttpResult.class);
				EntityUtils.consume(resEntity);
			}else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_GATEWAY_TIMEOUT) {
				logger.error("HttpClientHelper.postJson-1:请求响应为空");
				// The 504 case carries a code, while the exception path below builds a message
				// without one.
				result = ElecHttpResult.getErrorMsg("504","操作失败，服务器网络状态不佳，请稍后再试");
			}
		} catch (Exception ex) {
			logger.error("HttpClientHelper.postJson-2 错误:" + ex.getMessage());
			result = ElecHttpResult.getErrorMsg("操作失败，服务器网络状态不佳，请稍后再试");
			return result;
		}finally {
			post.releaseConnection();
		}
		return result;
	}


	public static ElecHttpResult get(String url,Map<String, String> headers) {
		String content = null;
		HttpClient client = createHttpClient();
		HttpGet request = new HttpGet();
		request.setConfig(requestConfig);
		if (headers != null && !headers.isEmpty()) {
			Iterator<Map.Entry<String, String>> iterator = headers.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> next = iterator.next();
				request.setHeader(next.getKey(), next.getValue());
			}
		}
		try {
			// The URI is parsed inside the try, so a malformed url also yields the error result.
			request.setURI(new URI(url));
			HttpResponse response = client.execute(request);
			HttpEntity entity = response.getEntity();
			content = EntityUtils.toString(entity);
			logger.info("get-1 成功content:"+content);
		} catch (Exception ex) {
			logger.error("get-2 发送get请求错误 ", ex);
			return ElecHttpResult.getErrorMsg("操作失败，服务器网络状态不佳，请稍后再试");
		} finally {
			request.releaseConnection();
		}
		// The body is parsed whatever the status code was, so the result depends only on what the
		// server sent.
		return JSONObject.parseObject(content,ElecHttpResult.class);
	}

	public static InputStream getInputStreamByWebUrl(String url)
	{
		HttpClient client = createHttpClient();
		try {
			URIBuilder builder = new URIBuilder(url);
			HttpGet httpGet = new HttpGet(builder.build());
			httpGet.setConfig(requestConfig);
			HttpResponse respone = client.execute(httpGet);
			if(respone.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = respone.getEntity();
				if(entity != null) {
					logger.info("getInputStreamByWebUrl-2 entity不为空");
					// The stream is returned open and the connection is not released here, so the
					// caller must read and close it.
					return entity.getContent();
				}
			}else {
				logger.error("getInputStreamByWebUrl-1 code:"+respone.getStatusLine().getStatusCode());
				return null;
			}
		} catch (Exception e) {
			logger.error("getInputStreamByWebUrl-3  msg:"+ e.getMessage());
			return null;
		}
		// Reached only when the status is 200 but the response has no entity.
		logger.error("getInputStreamByWebUrl-4");
		return null;
	}


	/**
	 * Builds a client with default settings; the timeouts come from requestConfig, which each
	 * request sets itself.
	 */
	private static HttpClient createHttpClient() {
		return HttpClientBuilder.create().build();
	}

}
