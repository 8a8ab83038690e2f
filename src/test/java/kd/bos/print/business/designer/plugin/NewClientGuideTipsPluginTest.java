/*
 * Tests the new client tips form, which stores the opt-out box under KEY as user setting "true"
 * for user 1 when closed or when the detail link is clicked. A closed form with the box clear
 * leaves any earlier value as it was.
 */
package kd.bos.print.business.designer.plugin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

class NewClientGuideTipsPluginTest {
	static final String KEY = "bos_manageprinttpl_newclienttips";

	@BeforeEach
	void reset() {
		Host.reset();
	}

	static String setting() {
		return UserConfigServiceHelper.getSetting(1L, KEY);
	}

	@Test
	void tickedBoxIsSavedOnClose() {
		HostView v = HostView.open("bos_newclient_tips", null);
		v.setValue("checkboxfield_nonotify", true);
		v.userClose();
		assertTrue(v.isClosed());
		assertEquals("true", setting());
	}

	@Test
	void clearBoxNeverClearsAnEarlierOptOut() {
		HostView.open("bos_newclient_tips", null).userClose();
		// Closing with the box clear writes nothing, so the setting stays null.
		assertNull(setting());
		UserConfigServiceHelper.setSetting(1L, KEY, "true");
		HostView.open("bos_newclient_tips", null).userClose();
		assertEquals("true", setting());
	}

	@Test
	void detailLinkOpensGuideAndClosesSavingTheChoice() throws Exception {
		Properties urls = new Properties();
		// The expected guide URL is read from printurl.properties under the key
		// "NewClientGuideTipsPlugin".
		try (InputStream in = getClass().getResourceAsStream("/printurl.properties")) {
			urls.load(in);
		}
		HostView v = HostView.open("bos_newclient_tips", null);
		v.setValue("checkboxfield_nonotify", true);
		v.click("bar_detail");
		assertEquals(List.of(urls.getProperty("NewClientGuideTipsPlugin")), v.openedUrls());
		assertTrue(v.isClosed());
		assertEquals("true", setting());
	}
}
