/*
 * Starts the Spring Boot context, whose component scan from this package finds the beans in its
 * subpackages.
 */
package com.ym.im;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ImApplication {

    public static void main(String[] args) {
        SpringApplication.run(ImApplication.class, args);
    }
}
