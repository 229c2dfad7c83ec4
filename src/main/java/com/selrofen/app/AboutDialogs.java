package com.selrofen.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogs
{
    static AlertDialog createAboutDialog(final Context context)
    {
        // The app name is formatted into the title string here, so the title reads from the
        // resource and the app name together.
        final String title = context.getString(R.string.about_dialog_title, context.getString(R.string.app_name));
        // The builder at the end uses this same themed context, so the inflated view and the
        // dialog share one style.
        final ContextThemeWrapper themed = new ContextThemeWrapper(context, R.style.AboutDialog);
        final View aboutView = View.inflate(themed, R.layout.about_dialog, null);
        // Each view is changed only when findViewById finds it, so a layout that lacks any of
        // these ids still inflates and shows without a NullPointerException.
        final TextView version = (TextView)aboutView.findViewById(R.id.app_version);
        if (version != null)
            version.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version, getAppVersion(context))));
        final TextView developer = (TextView)aboutView.findViewById(R.id.app_developer);
        if (developer != null)
        {
            developer.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by, "<b>Example Studio</b>")));
            developer.setVisibility(View.VISIBLE);
        }
        final TextView build = (TextView)aboutView.findViewById(R.id.build_version);
        if (build != null)
            build.setText(context.getString(R.string.about_dialog_build_version, "4.6.2/345"));
        final TextView copyright = (TextView)aboutView.findViewById(R.id.copyright);
        if (copyright != null)
            copyright.setText(context.getString(R.string.about_dialog_copyright, "2016-2017"));
        final View separator = aboutView.findViewById(R.id.about_separator);
        if (separator != null)
            separator.setVisibility(View.VISIBLE);
        final View andromo = aboutView.findViewById(R.id.about_andromo);
        if (andromo != null)
            andromo.setVisibility(View.GONE);
        final View logo = aboutView.findViewById(R.id.andromo_logo);
        if (logo != null)
            logo.setVisibility(View.GONE);
        final View banner = aboutView.findViewById(R.id.andromo_banner);
        if (banner != null)
            banner.setVisibility(View.GONE);
        final TextView custom = (TextView)aboutView.findViewById(R.id.custom_text);
        if (custom != null)
            custom.setVisibility(View.GONE);
        AdsHelper.initialize();
        final View analyticsNotice = aboutView.findViewById(R.id.analytics_notice);
        if (analyticsNotice != null)
            analyticsNotice.setVisibility(View.GONE);
        // A null click listener makes OK simply dismiss the dialog.
        return new AlertDialog.Builder(themed).setTitle(title).setView(aboutView).setPositiveButton(android.R.string.ok, null).setIcon(R.drawable.ic_launcher_icon).create();
    }
    /**
     * Reads versionName for this package; a NameNotFoundException is swallowed, and the initial
     * empty string is returned instead.
     */
    private static String getAppVersion(final Context context)
    {
        String version = "";
        try
        {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
        }
        catch (PackageManager.NameNotFoundException ignored)
        {
        }
        return version;
    }
}
