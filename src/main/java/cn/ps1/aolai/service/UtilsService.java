/*
 * Small helpers for request parsing, JSON and failure replies. They share one static ObjectMapper,
 * so an instance made with new works like the Spring bean. The JSON conversions wrap Jackson's
 * checked exceptions in IllegalArgumentException.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.Const;
import cn.ps1.aolai.utils.XlsxUtil;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 通用工具服务，也可直接 new 使用
 */
@Service
public class UtilsService {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	public void close(Closeable... closeables) {
		XlsxUtil.close(closeables);
	}

	/**
	 * "http://host:port/path" gives { host, port }; the port is left out when the url has none.
	 */
	public String[] getHost(String url) {
		// Element 2 after splitting on "/" is "host:port". A string with fewer than two slashes
		// has no element 2 and throws.
		return url.split("/")[2].split(":");
	}

	public boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public String obj2Str(Object obj) {
		try {
			return MAPPER.writeValueAsString(obj);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * A null string gives null; a string that is not a JSON object throws.
	 */
	public <T> Map<String, T> json2Map(String jsonStr) {
		if (jsonStr == null)
			return null;
		try {
			// The type argument is erased, so values take Jackson's default types; for example,
			// {"a":1} gives the Integer 1.
			return MAPPER.readValue(jsonStr, new TypeReference<Map<String, T>>() {});
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * 请求路径，不含上下文路径，如 "/echo"
	 */
	public String getRequestURI(HttpServletRequest req) {
		// With context "/app", the URI "/app/echo" gives "/echo"; an empty context leaves the URI
		// whole.
		return req.getRequestURI().substring(req.getContextPath().length());
	}

	public String jsonParams(HttpServletRequest req) {
		return req.getParameter(Const.JSON_STR);
	}

	public Map<String, String> getCookies(HttpServletRequest req) {
		// Never null: a request with no cookies gives an empty map, and a repeated cookie name
		// keeps its last value.
		Map<String, String> cookies = new HashMap<>();
		if (req.getCookies() != null) {
			for (Cookie cookie : req.getCookies()) {
				cookies.put(cookie.getName(), cookie.getValue());
			}
		}
		return cookies;
	}

	/**
	 * 失败应答: { "status": "0", "msg": msgCode }
	 */
	public Map<String, String> failed(String msgCode) {
		Map<String, String> result = new HashMap<>();
		result.put("status", "0");
		result.put("msg", msgCode);
		return result;
	}
}
