/*
 * Looks up message texts by key in the current locale. The static methods use the source that
 * Spring injects when the bean is created, so they fail before that.
 */
package com.sytadex.common.util;

import javax.annotation.Resource;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

/**
 * Texts of the message properties (bean "messageSource") in the current locale.
 */
@Component
public class MessageUtil {

	private static MessageSource messageSource;

	@Resource(name = "messageSource")
	public void setMessageSource(MessageSource source) {
		messageSource = source;
	}

	public static String prop(String key) {
		// The key itself is the default, so a missing key returns the key.
		return messageSource.getMessage(key, null, key, LocaleContextHolder.getLocale());
	}

	public static String propFormat(String key, Object... args) {
		// Fills the text's placeholders with args, e.g. {0} with the first argument.
		return messageSource.getMessage(key, args, key, LocaleContextHolder.getLocale());
	}
}
