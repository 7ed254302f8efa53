package com.fendelix.inmama.util.youpaiyun;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 又拍云表单上传：policy、signature由服务器给出
 */
public class Uploader {

	private static final String HOST = System.getProperty("inmama.upyun", "v0.api.upyun.com");

	/**
	 * @return 又拍云的应答
	 */
	public static String upload(String policy, String signature, String bucket, String filePath)
			throws UpYunException {
		HttpEntity entity = MultipartEntityBuilder.create()
				.addTextBody("policy", policy)
				.addTextBody("signature", signature)
				.addPart("file", new FileBody(new File(filePath)))
				.build();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL("http://" + HOST + "/" + bucket).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
			try {
				OutputStream out = conn.getOutputStream();
				entity.writeTo(out);
				out.close();
				int code = conn.getResponseCode();
				if (code != 200) {
					throw new UpYunException(code + " " + conn.getResponseMessage());
				}
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len;
				while ((len = in.read(buffer)) != -1) {
					body.write(buffer, 0, len);
				}
				in.close();
				return body.toString("utf-8");
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			throw new UpYunException(e.toString());
		}
	}
}
