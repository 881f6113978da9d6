package com.dormelio.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dormelio.example.Example;

import java.util.MissingResourceException;

import org.junit.jupiter.api.Test;

class I18nTest {
	/** A class of the example package, whose Strings bundle the test resources hold. */
	static final Class EXAMPLE = Example.class;

	@Test
	void stringsMessagesAndResourcesComeFromTheBundles() throws Exception {
		I18n i18n = I18n.create(EXAMPLE);
		assertEquals("Hello, {0}!", i18n.getStringLegacy("greeting"));
		assertEquals("Hello, World!", i18n.getStringLegacy("greeting", "World"));
		assertEquals("Copyright (c) 2020 Me", I18n.create(this).getString(StringsProperties.VERSIONMANAGER_COPYRIGHT,
			"2020", "Me"));

		I18nMessage msg = i18n.getMessageLegacy("greeting", "you");
		assertEquals(EXAMPLE, msg.getContext());
		assertEquals("greeting", msg.getMessageName());
		assertEquals("Hello, you!", msg.toString());

		assertArrayEquals("a logo\n".getBytes(), i18n.getBytes("logo.path"));
		assertEquals("a logo\n", new Resource(null, "/com/dormelio/example/logo.txt").readString());
		assertArrayEquals("a logo\n".getBytes(), new Resource(EXAMPLE, "logo.txt").load());
		assertNull(new Resource("/com/dormelio/example/none.txt").load());
	}

	@Test
	void missingKeysThrow() {
		I18n i18n = I18n.create(EXAMPLE);
		assertThrows(MissingResourceException.class, () -> i18n.getStringLegacy("nosuch"));
		assertThrows(MissingResourceException.class, () -> i18n.getMessageLegacy("nosuch"));
	}
}
