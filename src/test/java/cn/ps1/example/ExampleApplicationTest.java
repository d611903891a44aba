/*
 * Runs the app on its configured port and calls "/echo" through HttpService, so sso.url in
 * config.properties must point at this app. Tokens and grants are set up by writing Redis keys
 * directly.
 */
package cn.ps1.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.ps1.aolai.service.HttpService;
import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Const;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * The guard and the error replies, called over HTTP as another service of the library would.
 */
@SpringBootTest(webEnvironment = WebEnvironment.DEFINED_PORT)
class ExampleApplicationTest {

	@Autowired
	private HttpService http;
	@Autowired
	private UtilsService utils;
	@Autowired
	private StringRedisTemplate redis;

	private final String echo = ConfUtil.getConf("sso.url") + "/echo";

	private Map<String, Object> post(String cookies, String jsonStr) {
		// The reply body is parsed as JSON, so failure replies compare equal to utils.failed maps.
		return utils.json2Map(http.httpPost(echo, cookies, Map.of(Const.JSON_STR, jsonStr)));
	}

	@Test
	void secretKeyPassesTheGuard() {
		// Calls that send the app key pass without cookies. A request with no cookies, or one with
		// a wrong key, gets invalidToken.
		assertEquals(Map.of("a", 1), http.corePost("/echo", Map.of("a", 1)));
		assertEquals(Map.of("b", "c"), http.ssoPost("/echo", "{\"b\":\"c\"}"));
		assertEquals(utils.failed("invalidToken"), post(null, "{\"a\":1}"));
		assertEquals(utils.failed("invalidToken"), http.doPost(echo, "{\"a\":1}", "wrongKey"));
	}

	@Test
	void tokenAndGrant() {
		// A nanoTime suffix keeps this user's Redis keys apart from those of other runs.
		String user = "u" + System.nanoTime();
		String cookies = Const.USER_ID + "=" + user + "; " + Const.TOKEN + "=tk1";
		try {
			redis.opsForValue().set(Const.RDS_TOKEN + user, "tk1");
			// A valid token alone still gets noAuthority until "/echo" is in the user's role set.
			// After that, a wrong token is refused even with the grant.
			assertEquals(utils.failed("noAuthority"), post(cookies, "{\"a\":1}"));
			redis.opsForSet().add(Const.RDS_ROLE + user, "/echo");
			assertEquals(Map.of("a", 1), post(cookies, "{\"a\":1}"));
			assertEquals(utils.failed("invalidToken"), post(cookies.replace("tk1", "tk2"), "{\"a\":1}"));
		} finally {
			// finally removes both keys even when an assertion fails.
			redis.delete(java.util.List.of(Const.RDS_TOKEN + user, Const.RDS_ROLE + user));
		}
	}

	@Test
	void errorReplies() {
		assertEquals(utils.failed("invalidParams"), http.doPost(echo, (String) null));
		assertEquals(utils.failed("doFailed"), http.doPost(echo, "{bad"));
	}
}
