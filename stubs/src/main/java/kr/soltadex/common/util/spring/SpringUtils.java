// Stand-in for the maker's unpublished common library (kr.soltadex.common): static holder of the context.
package kr.soltadex.common.util.spring;

import org.springframework.context.ApplicationContext;

public class SpringUtils {
    private static ApplicationContext applicationContext;

    public static void setApplicationContext(ApplicationContext context) {
        applicationContext = context;
    }
}
