package com.teldarex.app.iconswitcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Cambia en runtime qué `<activity-alias>` está activo en este APK, lo que
 * determina qué icono ve el usuario en el launcher. Los aliases se
 * declaran en el AndroidManifest con prefijo `.TenantAlias` (p.ej.
 * `.TenantAliasBGyE`).
 *
 * Sólo el alias seleccionado tiene `enabled=true`; el resto se deshabilita
 * y MainActivity queda habilitado cuando NO hay alias activo.
 */
@CapacitorPlugin(name = "TeldarexIconSwitcher")
public class IconSwitcherPlugin extends Plugin {

    private static final String TAG = "TeldarexIconSwitcher";
    private static final String ALIAS_PREFIX = ".TenantAlias";
    private static final String DEFAULT_ACTIVITY = ".MainActivity";

    /**
     * Activa un tenant alias y desactiva MainActivity.
     */
    @PluginMethod
    public void setIcon(PluginCall call) {
        String aliasName = call.getString("aliasName");
        if (aliasName == null || aliasName.isEmpty()) {
            call.reject("aliasName requerido");
            return;
        }
        // Names without the prefix are rejected before any component state changes.
        if (!aliasName.startsWith(ALIAS_PREFIX)) {
            call.reject("aliasName debe empezar con " + ALIAS_PREFIX);
            return;
        }

        Context context = getContext();
        String pkg = context.getPackageName();

        boolean found = false;
        // Every alias is written explicitly, the exact case-sensitive match enabled and the rest
        // disabled. At most one alias stays enabled.
        for (String a : listTenantAliases(context, pkg)) {
            boolean enable = a.equals(aliasName);
            if (enable) found = true;
            setComponentEnabled(context, pkg, a, enable);
        }

        // By now the loop has disabled every alias, so MainActivity must be enabled or no launcher
        // entry remains. This path resolves with ok=false instead of rejecting.
        if (!found) {
            // El alias pedido no existe — habilitamos MainActivity como
            // último recurso para que el usuario siempre vea la app.
            setComponentEnabled(context, pkg, DEFAULT_ACTIVITY, true);
            JSObject out = new JSObject();
            out.put("ok", false);
            out.put("error", "alias no encontrado: " + aliasName);
            out.put("activeAlias", DEFAULT_ACTIVITY);
            call.resolve(out);
            return;
        }

        // Alias encontrado → deshabilitamos MainActivity.
        setComponentEnabled(context, pkg, DEFAULT_ACTIVITY, false);

        JSObject out = new JSObject();
        out.put("ok", true);
        out.put("activeAlias", aliasName);
        call.resolve(out);
    }

    /**
     * Vuelve al estado limpio: ningún tenant alias activo, MainActivity
     * (icono default + launcher) habilitado.
     */
    @PluginMethod
    public void setDefault(PluginCall call) {
        Context context = getContext();
        String pkg = context.getPackageName();

        // Aliases are disabled before MainActivity is enabled. Both writes are issued regardless
        // of current state.
        for (String a : listTenantAliases(context, pkg)) {
            setComponentEnabled(context, pkg, a, false);
        }
        setComponentEnabled(context, pkg, DEFAULT_ACTIVITY, true);

        JSObject out = new JSObject();
        out.put("ok", true);
        out.put("activeAlias", DEFAULT_ACTIVITY);
        call.resolve(out);
    }

    /**
     * Devuelve el alias activo (o `.MainActivity` si ninguno está activo).
     */
    @PluginMethod
    public void getActive(PluginCall call) {
        Context context = getContext();
        String pkg = context.getPackageName();
        PackageManager pm = context.getPackageManager();

        // Only an explicit ENABLED setting counts. An alias still in its manifest default state is
        // not reported, and the first enabled alias in manifest order wins.
        String activeAlias = DEFAULT_ACTIVITY;
        for (String a : listTenantAliases(context, pkg)) {
            ComponentName cn = new ComponentName(pkg, pkg + a);
            int state = pm.getComponentEnabledSetting(cn);
            if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                activeAlias = a;
                break;
            }
        }

        JSObject out = new JSObject();
        out.put("activeAlias", activeAlias);
        call.resolve(out);
    }

    /**
     * Lista los `<activity-alias>` declarados en el AndroidManifest que
     * comienzan con `.TenantAlias`. Cada elemento está prefijado con `.`
     * (ej. `.TenantAliasBGyE`) tal cual `ComponentName` lo espera.
     */
    private List<String> listTenantAliases(Context context, String pkg) {
        List<String> out = new ArrayList<>();
        try {
            // GET_DISABLED_COMPONENTS is needed so disabled aliases are still listed. Without it
            // they could never be re-enabled.
            PackageInfo info = context.getPackageManager().getPackageInfo(
                pkg, PackageManager.GET_ACTIVITIES | PackageManager.GET_DISABLED_COMPONENTS
            );
            ActivityInfo[] activities = info.activities;
            if (activities != null) {
                for (ActivityInfo a : activities) {
                    String name = a.name;
                    // Names outside the package are skipped. For
                    // "com.teldarex.app.TenantAliasBGyE" the kept suffix is ".TenantAliasBGyE".
                    if (name == null || !name.startsWith(pkg)) continue;
                    String suffix = name.substring(pkg.length());
                    if (suffix.startsWith(ALIAS_PREFIX)) {
                        out.add(suffix);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // On lookup failure the list is empty, so setIcon reports the alias as not found.
            Log.w(TAG, "listTenantAliases: package not found", e);
        }
        return out;
    }

    private void setComponentEnabled(Context context, String pkg, String component, boolean enabled) {
        try {
            ComponentName cn = new ComponentName(pkg, pkg + component);
            int state = enabled
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            // DONT_KILL_APP keeps the running process alive while the component state changes.
            context.getPackageManager().setComponentEnabledSetting(cn, state, PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
            // Failures are logged and swallowed, so callers still resolve as if the change
            // applied.
            Log.w(TAG, "setComponentEnabled failed for " + component, e);
        }
    }
}
