package com.dormelio.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ListResourceBundle;

import org.junit.jupiter.api.Test;

class VersionManagerTest {
	static ListResourceBundle bundle(String... pairs) {
		return new ListResourceBundle() {
			@Override
			protected Object[][] getContents() {
				Object[][] c = new Object[pairs.length / 2][];
				for (int i = 0; i < c.length; i++) {
					c[i] = new Object[] { pairs[2 * i], pairs[2 * i + 1] };
				}
				return c;
			}
		};
	}

	@Test
	void productAndComponentsGiveVersionsAndCopyrights() {
		VersionManager vm = new VersionManager();
		assertFalse(vm.hasVersions());
		vm.registerProduct(I18nTest.EXAMPLE);
		vm.registerComponent(I18nTest.EXAMPLE);

		assertEquals("Example", vm.getProductName());
		assertEquals(2, vm.getProductMajorVersion());
		assertEquals(3, vm.getProductMinorVersion());
		assertTrue(vm.getVersions().startsWith("Example"), vm.getVersions());
		assertTrue(vm.getVersions().contains("Widgets"), vm.getVersions());
		assertEquals("Copyright (c) 2019-2021 Example Makers\nWidgets copyright (c) 2022 Widget Guild",
			vm.getCopyrights());
		assertTrue(vm.isNewerThan("2.2"));

		VersionManager built = new VersionManager(); // the build number from an outer package's bundle
		built.registerProduct("com.dormelio.built.app");
		assertEquals("Built 1.2.0.7", built.getProductName() + " " + built.getProductVer());
	}

	@Test
	void registrationRulesAreEnforced() {
		VersionManager vm = new VersionManager();
		assertThrows(IllegalStateException.class, () -> vm.registerComponent(I18nTest.EXAMPLE));
		vm.registerProduct(I18nTest.EXAMPLE);
		assertThrows(IllegalStateException.class, () -> vm.registerProduct(I18nTest.EXAMPLE));
		assertThrows(IllegalArgumentException.class, () -> vm.registerComponent(
			bundle("Component.name", "Old", "Component.version", "1.0.0")));
		assertThrows(IllegalArgumentException.class, () -> vm.registerComponent(
			bundle("Component.name", "Half", "Component.version", "2.0.0", "Component.copyrightBy", "Someone")));
	}
}
