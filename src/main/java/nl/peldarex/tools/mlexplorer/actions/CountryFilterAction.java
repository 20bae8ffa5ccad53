/*
 * Restricts the main list view to CSCA entries that match the controller's selected-country
 * predicate. When the hideLinkOnly checkbox is selected, it also applies the link-only predicate.
 * Each run replaces the view's items with a new FilteredList built over the controller's shared
 * CSCA list.
 */
package nl.peldarex.tools.mlexplorer.actions;

import javafx.collections.transformation.FilteredList;

import nl.peldarex.tools.mlexplorer.controllers.MainMenuController;
import nl.peldarex.tools.mlexplorer.wrappers.CscaCertWrapper;

public class CountryFilterAction implements Command {

    // Primary controller reference
    private MainMenuController mainMenuController;

    @Override
    public void execute() {
        // Fill the list view with selected country
        FilteredList<CscaCertWrapper> totalList = mainMenuController.getCscaList().filtered(mainMenuController.getShowSelectedCountryOnlyPredicate());
        // Filtering the already filtered list keeps only the entries that pass both predicates.
        if (mainMenuController.getHideLinkOnly().isSelected()) {
            totalList = totalList.filtered(mainMenuController.getShowLinkOnlyPredicate());
        }
        mainMenuController.getListViewML().setItems(totalList);
    }
    
    public CountryFilterAction(MainMenuController mainMenuController) {
        // Create a link to the mainMenuController.
        this.mainMenuController = mainMenuController;
    }
}
