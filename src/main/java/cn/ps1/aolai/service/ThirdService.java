/*
 * Lets a request pass either by the shared app key or by a Redis grant for its cookie user's path.
 * Each refusal writes a JSON failure reply and returns false, so a caller can return the result
 * as-is. authAccess reads only the user cookie, never the token, so a token check belongs before
 * it.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Const;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 拦截器的校验: 服务间密钥及用户权限
 */
@Service
public class ThirdService {

	@Autowired
	private RedisService redisSvc;
	@Autowired
	private UtilsService utils;

	/**
	 * True when the request's "k" parameter is the configured "app.key".
	 */
	public boolean isSecretKey(HttpServletRequest req) {
		String key = req.getParameter(Const.CERT_KEY);
		// With no "app.key" configured, equals(null) is false and no key passes.
		return key != null && key.equals(ConfUtil.getConf("app.key"));
	}

	public boolean invalidToken(HttpServletResponse rsp) throws IOException {
		return failed(rsp, "invalidToken");
	}

	/**
	 * True when the request's URI is granted to the cookie's user; otherwise answers "noAuthority".
	 */
	public boolean authAccess(HttpServletRequest req, HttpServletResponse rsp,
			Map<String, String> cookies) throws IOException {
		// A missing user cookie becomes the text "null" in the Redis key.
		if (redisSvc.isGranted(cookies.get(Const.USER_ID), utils.getRequestURI(req)))
			return true;
		return failed(rsp, "noAuthority");
	}

	private boolean failed(HttpServletResponse rsp, String msgCode) throws IOException {
		// The content type is set before getWriter so that its UTF-8 charset applies to the
		// writer.
		rsp.setContentType("application/json;charset=UTF-8");
		rsp.getWriter().write(utils.obj2Str(utils.failed(msgCode)));
		return false;
	}
}
