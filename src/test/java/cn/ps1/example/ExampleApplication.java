/*
 * A minimal Spring Boot app for the tests. It loads the library's beans and MyBatis mappers from
 * cn.ps1.aolai, sends every path through the library's Interceptor, and serves "/echo", which
 * returns the posted jsonstr parsed as a map.
 */
package cn.ps1.example;

import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.utils.Const;
import cn.ps1.aolai.utils.FailedException;
import cn.ps1.aolai.utils.Interceptor;

import java.util.Map;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 示例: 一个使用本库的应用
 */
@RestController
@MapperScan("cn.ps1.aolai.dao")
@SpringBootApplication(scanBasePackages = { "cn.ps1.aolai", "cn.ps1.example" })
public class ExampleApplication implements WebMvcConfigurer {

	@Autowired
	private Interceptor interceptor;
	@Autowired
	private UtilsService utils;

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		registry.addInterceptor(interceptor).addPathPatterns("/**");
	}

	@RequestMapping("/echo")
	public Map<String, Object> echo(@RequestParam(value = Const.JSON_STR, required = false) String jsonStr) {
		// The tests expect a missing or empty jsonstr to produce an "invalidParams" reply.
		// Unparsable JSON, where json2Map throws, gets a "doFailed" reply.
		if (utils.isEmpty(jsonStr))
			throw new FailedException();
		return utils.json2Map(jsonStr);
	}
}
