package com.torritro.torritro;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.torritro.torritro.widget.WidgetGuideProvider;

/**
 * The widget example (Robolectric plays the launcher): enables the guide widget, adds one (which
 * calls its onUpdate), runs the UpdateService that started against the backend stand-in and
 * prints what the widget shows.
 * Run: mvn test -Dtest=WidgetExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TestApp.Launcher.class)
public class WidgetExample {

	@Test
	public void widget() throws Exception {
		TestApp.startBackend();
		Context context = RuntimeEnvironment.getApplication();
		new WidgetGuideProvider().onEnabled(context);
		int id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(WidgetGuideProvider.class, R.layout.widget_guide_default);
		Robolectric.buildService(WidgetGuideProvider.UpdateService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
		// the guide, or the error layout (offline, or no show after the one on air)
		TestApp.waitFor(() -> shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id).findViewById(R.id.widget_guide_text_live_title) != null
				|| ((TextView) shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id).findViewById(R.id.widget_default_text)).getText().toString().equals(context.getString(R.string.app_name)) == false);
		android.view.View view = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id);
		if (view.findViewById(R.id.widget_guide_text_live_title) != null) {
			System.out.println("== widget: on air: " + ((TextView) view.findViewById(R.id.widget_guide_text_live_title)).getText());
			System.out.println("   " + ((TextView) view.findViewById(R.id.widget_guide_text_time_2)).getText() + " " + ((TextView) view.findViewById(R.id.widget_guide_text_title_2)).getText());
			System.out.println("   " + ((TextView) view.findViewById(R.id.widget_guide_text_time_3)).getText() + " " + ((TextView) view.findViewById(R.id.widget_guide_text_title_3)).getText());
		} else
			System.out.println("== widget: " + ((TextView) view.findViewById(R.id.widget_default_text)).getText());
	}
}
