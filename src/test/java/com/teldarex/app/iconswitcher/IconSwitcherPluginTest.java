/*
 * Drives the icon switcher plugin through WebLayer bridge calls and checks the outcome against the
 * package manager's enabled state for MainActivity and the TenantAlias components. setIcon returns
 * the whole bridge answer, with its success flag, data and error, so failures can be inspected.
 * resolve, by contrast, asserts success and returns only the data. Each test starts from a newly
 * set-up activity in startApp.
 */
package com.teldarex.app.iconswitcher;

import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.teldarex.app.WebLayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IconSwitcherPluginTest {

    private static final String PLUGIN = "TeldarexIconSwitcher";
    private WebLayer web;
    private PackageManager pm;

    @Before
    public void startApp() {
        web = new WebLayer();
        pm = web.activity.getPackageManager();
    }

    private int state(String component) {
        // The suffix is appended directly to the package, e.g. ".TenantAliasBGyE" gives
        // com.teldarex.app.TenantAliasBGyE.
        return pm.getComponentEnabledSetting(new ComponentName("com.teldarex.app", "com.teldarex.app" + component));
    }

    private JSONObject setIcon(String aliasName) throws Exception {
        // Building the options with JSONObject keeps the alias name correctly quoted in the posted
        // JSON.
        return web.call(PLUGIN, "setIcon", new JSONObject().put("aliasName", aliasName).toString());
    }

    @Test
    public void setIconEnablesOnlyThatAliasAndMovesOnTheNextCall() throws Exception {
        // getJSONObject("data") assumes a successful answer. A rejected call carries no data, so
        // this line would throw.
        JSONObject first = setIcon(".TenantAliasBGyE").getJSONObject("data");
        assertTrue(first.getBoolean("ok"));
        assertEquals(".TenantAliasBGyE", first.getString("activeAlias"));
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, state(".TenantAliasBGyE"));
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state(".MainActivity"));

        // The second call must also disable the alias enabled by the first, leaving exactly one
        // alias enabled and MainActivity still off.
        assertTrue(setIcon(".TenantAliasEjemploCualquier").getJSONObject("data").getBoolean("ok"));
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, state(".TenantAliasEjemploCualquier"));
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state(".TenantAliasBGyE"));
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state(".TenantAliasBellaCosmetica"));
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state(".TenantAliasEjemplo"));
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state(".MainActivity"));
    }

    @Test
    public void setDefaultDisablesEveryAliasAndEnablesMainActivity() throws Exception {
        // Starting from an enabled alias gives setDefault something to undo.
        setIcon(".TenantAliasBellaCosmetica");

        JSONObject out = web.resolve(PLUGIN, "setDefault", "{}");
        assertTrue(out.getBoolean("ok"));
        assertEquals(".MainActivity", out.getString("activeAlias"));
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state(".TenantAliasBellaCosmetica"));
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, state(".MainActivity"));
    }

    @Test
    public void getActiveReportsTheEnabledAliasElseMainActivity() throws Exception {
        // Before any setIcon call no alias is enabled, so the report falls back to .MainActivity.
        assertEquals(".MainActivity", web.resolve(PLUGIN, "getActive", "{}").getString("activeAlias"));
        setIcon(".TenantAliasEjemplo");
        assertEquals(".TenantAliasEjemplo", web.resolve(PLUGIN, "getActive", "{}").getString("activeAlias"));
    }

    @Test
    public void badNamesAreRejectedAndAnUnknownAliasFallsBackToMainActivity() throws Exception {
        // An empty name is rejected at the bridge level with success false, unlike a well-formed
        // unknown alias below.
        assertFalse(setIcon("").getBoolean("success"));
        // .MainActivity lacks the .TenantAlias prefix, so setIcon cannot be used to restore the
        // default. setDefault does that instead.
        JSONObject noPrefix = setIcon(".MainActivity");
        assertFalse(noPrefix.getBoolean("success"));
        assertEquals("aliasName debe empezar con .TenantAlias", noPrefix.getJSONObject("error").getString("message"));

        setIcon(".TenantAliasBGyE");
        // A well-formed but unknown alias still succeeds, with ok false. The state reverts to
        // default, which also disables the alias set just before.
        JSONObject unknown = setIcon(".TenantAliasNadie").getJSONObject("data");
        assertFalse(unknown.getBoolean("ok"));
        assertEquals(".MainActivity", unknown.getString("activeAlias"));
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state(".TenantAliasBGyE"));
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, state(".MainActivity"));
    }
}
