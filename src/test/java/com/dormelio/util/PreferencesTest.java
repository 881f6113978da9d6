package com.dormelio.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreferencesTest {
	@TempDir
	File dir;

	@Test
	void settingsSurviveSaveAndLoadAndTellListeners() throws Exception {
		Preferences prefs = new Preferences();
		prefs.setFile(new File(dir, "sub/app.properties"));
		List<Object> changes = new ArrayList<Object>();
		prefs.addSettingChangeListener("size", e -> changes.add(e.getNewValue()));

		prefs.setSetting("size", 12);
		prefs.setSetting("flag", true);
		prefs.setSetting("bounds", new Rectangle(1, 2, 30, 40));
		prefs.setSetting("color", Color.RED);
		prefs.setSetting("tuning.util.ObjectPoolScavengeInterval", "1234");
		prefs.save();

		Preferences loaded = new Preferences();
		loaded.setFile(prefs.getFile());
		loaded.load();
		assertEquals(12, loaded.getIntegerSetting("size", 0));
		assertEquals(true, loaded.getBooleanSetting("flag", false));
		assertEquals(new Rectangle(1, 2, 30, 40), loaded.getRectangleSetting("bounds", null));
		assertEquals(Color.RED, loaded.getColorSetting("color", null));
		assertEquals(7, loaded.getIntegerSetting("missing", 7));
		assertEquals(List.of("12"), changes);

		loaded.updateTuningParameters();
		assertEquals(1234, UtilTuning.ObjectPoolScavengeInterval.getIntValue());

		loaded.setFile(new File("/dev/full")); // a full disk
		assertThrows(IOException.class, loaded::save);
	}

	@Test
	void badTuningSettingsAreRefused() {
		Preferences prefs = new Preferences();
		prefs.setSetting("tuning.util.nosuch", "1");
		assertThrows(UnknownTuningParamException.class, prefs::updateTuningParameters);
		prefs.clearSettings("tuning.");
		prefs.setSetting("tuning.util.ThrottledURLDownloadSpeed", "0");
		assertThrows(IllegalArgumentException.class, prefs::updateTuningParameters);
	}
}
