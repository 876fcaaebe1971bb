/*
 * Shows a list dialog with one line per language of every scheme in schemes.xml under the
 * application's data path, read through SchemesXmlParser. Each line fills R.string.setup_lang with
 * the scheme name, language string, size in megabytes and version, and gets a check mark when both
 * city and locale match the application's current ones.
 */
package com.telvero.me2;

import android.app.AlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lists the schemes of the local schemes.xml, a line per city and language, with the current
 * ones marked.
 */
public class SetupDialog {

	private MainActivity.Application application;

	public SetupDialog(MainActivity.Application application) {
		this.application = application;
	}

	public void setup() {
		List<String> items = new ArrayList<String>();
		try {
			Map<String, Model.Scheme> schemes = SchemesXmlParser.parse(new FileInputStream(new File(application.getDataPath(), "schemes.xml")));
			for (Model.Scheme scheme : schemes.values()) {
				// Langs come from a HashMap, so their order within a scheme need not follow the
				// file.
				for (Model.Lang lang : scheme.langs.values()) {
					// Size example: 31457 bytes / 10485.76 ≈ 3.0, which rounds to 3, and 3 / 100.0
					// gives 0.03.
					boolean current = scheme.name.equals(application.getCity()) && lang.locale.equals(application.getLang());
					// Sizes are in bytes, shown in megabytes with two decimals.
					items.add(application.getContext().getString(R.string.setup_lang, current ? "✓ " : "", scheme.name,
							lang.string, Math.round(lang.size / (1024 * 10.24)) / 100.0, lang.ver));
				}
			}
		} catch (Exception e) {
			// Any failure, such as a missing file or malformed XML, becomes a single line holding
			// its message, so the dialog still opens.
			items.add(e.getLocalizedMessage());
		}
		new AlertDialog.Builder(application.getContext())
				.setTitle(R.string.action_setup)
				.setItems(items.toArray(new String[items.size()]), null)
				.setPositiveButton(R.string.ok, null)
				.show();
	}

}
