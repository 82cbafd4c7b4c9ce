/*
 * Wizard page that offers one radio button per script category found in the loaded catalogues.
 * Categories are merged across catalogues by key, in order of first appearance. Choosing a button
 * stores its key and enables NEXT, and the wizard later reads the key with getSelectedCategory.
 */
package org.calnevan.wizard.nodescript.client.view.wizard;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JRadioButton;

import com.jidesoft.dialog.ButtonEvent;
import com.jidesoft.dialog.ButtonNames;
import com.jidesoft.wizard.DefaultWizardPage;

import org.apache.commons.lang3.StringUtils;
import org.calnevan.schema.nodescriptsources.CategoryType;
import org.calnevan.schema.nodescriptsources.NodeScriptSources;
import org.calnevan.wizard.api.context.ApplicationContext;
import org.calnevan.wizard.api.locale.Resources;
import org.calnevan.wizard.nodescript.client.model.NodeScriptSource;
import org.calnevan.wizard.nodescript.schema.NodeScriptApplicationSourcesFactory;

/**
 * Wizard page with one choice per script category of the catalogues; a category of several catalogues is offered
 * once. The category is the folder of the scripts beside each catalogue.
 */
public class SelectCategoryPage extends DefaultWizardPage {
    private static final long serialVersionUID = 1L;

    private final ApplicationContext scriptContext;

    /**
     * Only the values are read, in the order this map yields them; that order decides which
     * catalogue supplies a shared category's text.
     */
    private final Map<NodeScriptSource, NodeScriptSources> mapNodeScriptSources;

    private final ButtonGroup group = new ButtonGroup();

    /**
     * Key of the chosen radio button; null until the user picks one.
     */
    private String selectedCategory;

    public SelectCategoryPage(Icon icon, ApplicationContext scriptContext,
        Map<NodeScriptSource, NodeScriptSources> mapNodeScriptSources) {
        super(Resources.getString(SelectCategoryPage.class, "title"),
            Resources.getString(SelectCategoryPage.class, "description"), icon);
        this.scriptContext = scriptContext;
        this.mapNodeScriptSources = mapNodeScriptSources;
    }

    @Override
    protected void initContentPane() {
        String lang = scriptContext.get("lang", String.class);
        // the text of the first catalogue that has the category
        Map<String, String> categories = new LinkedHashMap<>();
        for (NodeScriptSources sources : mapNodeScriptSources.values()) {
            for (CategoryType category : sources.getCategory()) {
                // putIfAbsent keeps the first catalogue's text, the LinkedHashMap keeps first-seen
                // order, and a blank description falls back to the key. Example: catalogues with
                // categories servo and light, then light and sound, give three buttons, servo,
                // light and sound, with light labelled from the first catalogue.
                categories.putIfAbsent(category.getKey(), StringUtils.defaultIfBlank(
                    NodeScriptApplicationSourcesFactory.getDescription(lang, category.getDescription()), category.getKey()));
            }
        }
        for (Map.Entry<String, String> category : categories.entrySet()) {
            JRadioButton button = new JRadioButton(category.getValue());
            // Each listener captures its own entry, so a click stores that button's key.
            button.addActionListener(evt -> {
                selectedCategory = category.getKey();
                fireButtonEvent(ButtonEvent.ENABLE_BUTTON, ButtonNames.NEXT);
            });
            // The group lets only one category be selected at a time.
            group.add(button);
            addComponent(button);
        }
    }

    @Override
    public void setupWizardButtons() {
        super.setupWizardButtons();
        // NEXT stays disabled until a category is picked; on coming back to the page, an earlier
        // choice keeps NEXT enabled.
        fireButtonEvent(selectedCategory != null ? ButtonEvent.ENABLE_BUTTON : ButtonEvent.DISABLE_BUTTON,
            ButtonNames.NEXT);
        fireButtonEvent(ButtonEvent.SET_DEFAULT_BUTTON, ButtonNames.NEXT);
    }

    /**
     * @return the key of the chosen category, or null
     */
    public String getSelectedCategory() {
        return selectedCategory;
    }
}
