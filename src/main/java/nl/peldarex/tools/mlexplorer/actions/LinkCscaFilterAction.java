/*
 * Rebuilds the list view's items from the current country choice and the hideLinkOnly checkbox. It
 * combines the two predicates held by MainMenuController over its CSCA list. Each of the four
 * combinations of country set or unset and box checked or unchecked assigns a FilteredList, so
 * setItems never receives null.
 */
package nl.peldarex.tools.mlexplorer.actions;

import java.util.function.Predicate;

import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;

import nl.peldarex.tools.mlexplorer.controllers.MainMenuController;
import nl.peldarex.tools.mlexplorer.wrappers.CscaCertWrapper;

public class LinkCscaFilterAction implements Command {

    // Primary controller reference
    private MainMenuController mainMenuController;

    @Override
    public void execute() {
        FilteredList<CscaCertWrapper> totalList = null;
        ChoiceBox countryChoiceBox = mainMenuController.getCountryChoiceBox();
        CheckBox hideLinkOnly = mainMenuController.getHideLinkOnly();
        ObservableList<CscaCertWrapper> cscaList = mainMenuController.getCscaList();
        Predicate showSelectedCountryOnlyPredicate = mainMenuController.getShowSelectedCountryOnlyPredicate();
        Predicate showLinkOnlyPredicate = mainMenuController.getShowLinkOnlyPredicate();
        
        // With a country selected, the country filter is the starting point. With none selected,
        // totalList stays null until a branch below assigns it.
        if (countryChoiceBox.getValue() != null) {
            totalList = cscaList.filtered(showSelectedCountryOnlyPredicate);
        }
        if (hideLinkOnly.isSelected()) {
            if (countryChoiceBox.getValue() == null) {
                totalList = cscaList.filtered(showLinkOnlyPredicate);
            } else {
                // This branch is reached only when a country is selected, so totalList was set
                // above and is narrowed to entries passing both predicates.
                totalList = totalList.filtered(showLinkOnlyPredicate);
            }
        } else {
            // With a country set and the box unchecked, the country-only list from above is kept
            // as is.
            if (countryChoiceBox.getValue() == null) {
                // A null predicate lets the FilteredList show every element, so no country and an
                // unchecked box lists all CSCAs.
                totalList = cscaList.filtered(null);
            }            
        }
        
        mainMenuController.getListViewML().setItems(totalList);
    }
    
    public LinkCscaFilterAction(MainMenuController mainMenuController) {
        // Create a link to the mainMenuController.
        this.mainMenuController = mainMenuController;
    }
}
