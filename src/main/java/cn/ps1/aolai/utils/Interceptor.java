/*
 * Spring MVC interceptor that gates each request before its handler runs. Cookies are read first.
 * A valid token hands the decision to authAccess; an invalid one still admits the request if
 * isSecretKey accepts it, and otherwise returns whatever invalidToken reports. The post-handle and
 * completion hooks do nothing.
 */
package cn.ps1.aolai.utils;

import cn.ps1.aolai.service.RedisService;
import cn.ps1.aolai.service.ThirdService;
import cn.ps1.aolai.service.UtilsService;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

@Component
public class Interceptor implements HandlerInterceptor {

	@Autowired
	private RedisService redisSvc;
	@Autowired
	private ThirdService thirdSvc;
	@Autowired
	private UtilsService utilsSvc;

	@Override
	public boolean preHandle(HttpServletRequest req, HttpServletResponse rsp,
			Object handler) throws Exception {
		Map<String, String> cookies = utilsSvc.getCookies(req);
		// A false return from preHandle stops Spring from calling the handler, so each branch's
		// result decides whether the request proceeds.
		if (!redisSvc.checkToken(cookies)) { // need reLogin
			if (thirdSvc.isSecretKey(req)) {
				return true;
			} else {
				return thirdSvc.invalidToken(rsp);
			}
		} else {
			return thirdSvc.authAccess(req, rsp, cookies);
		}
	}

	@Override
	public void postHandle(HttpServletRequest req, HttpServletResponse rsp,
			Object handler, ModelAndView modelAndView) throws Exception {
	}

	@Override
	public void afterCompletion(HttpServletRequest req,
			HttpServletResponse rsp, Object handler, Exception ex)
			throws Exception {
	}
}
