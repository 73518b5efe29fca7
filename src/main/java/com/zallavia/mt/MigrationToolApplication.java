/*
 * Spring Boot entry point that starts the application context and registers a Jackson JSON view
 * bean named jsonview.
 */
package com.zallavia.mt;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

/**
 * Scanning covers all of com.zallavia, so beans such as PersonDao and UserDao in
 * com.zallavia.pcbd.dao are found.
 */
@SpringBootApplication(scanBasePackages = "com.zallavia")
public class MigrationToolApplication {

	public static void main(String[] args) {
		SpringApplication.run(MigrationToolApplication.class, args);
	}

	@Bean(name = "jsonview")
	public MappingJackson2JsonView jsonView() {
		return new MappingJackson2JsonView();
	}
}
