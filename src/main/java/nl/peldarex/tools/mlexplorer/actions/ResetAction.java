/*
 * Clears the country filter by setting the choice box value to null. It then shows either the full
 * CSCA list or, when hideLinkOnly is selected, only the entries passing the controller's link-only
 * predicate.
 */
package nl.peldarex.tools.mlexplorer.actions;

import javafx.collections.transformation.FilteredList;

import nl.peldarex.tools.mlexplorer.controllers.MainMenuController;
import nl.peldarex.tools.mlexplorer.wrappers.CscaCertWrapper;

public class ResetAction implements Command {

    // Primary controller reference
    private MainMenuController mainMenuController;

    @Override
    public void execute() {
        // Attempting for reset of country filter
        FilteredList<CscaCertWrapper> totalList = mainMenuController.getCscaList().filtered(null);
        // The checked box replaces the null-predicate list, which shows everything, with a list
        // filtered by the link-only predicate alone. The country predicate is never applied here.
        if (mainMenuController.getHideLinkOnly().isSelected()) {
            totalList = mainMenuController.getCscaList().filtered(mainMenuController.getShowLinkOnlyPredicate());
        }
        mainMenuController.getCountryChoiceBox().valueProperty().setValue(null);
        // The list built above is set as the view's items last, after the country value has been
        // cleared.
        mainMenuController.getListViewML().setItems(totalList);
    }
    
    public ResetAction(MainMenuController mainMenuController) {
        // Create a link to the mainMenuController.
        this.mainMenuController = mainMenuController;
    }
}
