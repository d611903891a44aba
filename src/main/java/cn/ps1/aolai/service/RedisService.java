package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.Const;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * Redis中的令牌及权限
 */
@Service
public class RedisService {

	@Autowired
	private StringRedisTemplate redis;

	/**
	 * True only when the cookies carry a user and a token, and Redis holds that token under
	 * Const.RDS_TOKEN + user.
	 */
	public boolean checkToken(Map<String, String> cookies) {
		String userId = cookies.get(Const.USER_ID);
		String token = cookies.get(Const.TOKEN);
		// A missing user or token fails before Redis is asked, so no key is built from a null
		// value.
		if (userId == null || token == null)
			return false;
		// Comparing from the cookie side turns a missing Redis entry (null) into a plain false.
		return token.equals(redis.opsForValue().get(Const.RDS_TOKEN + userId));
	}

	/**
	 * 用户是否被授权访问该路径: Const.RDS_ROLE + user 是该用户可访问路径的集合
	 */
	public boolean isGranted(String userId, String uri) {
		return Boolean.TRUE.equals(redis.opsForSet().isMember(Const.RDS_ROLE + userId, uri));
	}
}
