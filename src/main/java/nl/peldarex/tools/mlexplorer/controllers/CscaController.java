/*
 * Fills a read-only certificate view from a CscaCertWrapper during FXML initialization, showing
 * the subject and issuer names, the key and signature algorithms, the validity bounds, the serial
 * number and a SHA-256 thumbprint. The wrapper must be handed over through setCertificate before
 * the FXML loader calls initialize. If it is still null then, every label keeps its FXML text and
 * the close button gets no handler.
 */
package nl.peldarex.tools.mlexplorer.controllers;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import javax.xml.bind.DatatypeConverter;

import nl.peldarex.tools.mlexplorer.wrappers.CscaCertWrapper;

public class CscaController {

    private static final Logger LOGGER = Logger.getLogger(CscaController.class.getName());

    CscaCertWrapper certWrapper;

    @FXML
    private Button closeViewCscaBtn;

    @FXML
    private Label CscaHolderLbl;

    @FXML
    private Label CscaIssuerLbl;

    @FXML
    private Label CscaEffDateLbl;

    @FXML
    private Label CscaExpDateLbl;

    @FXML
    private Label PublicKeyInfoLbl;

    @FXML
    private Label SignatureLabelInfoLbl;

    @FXML
    private Label cscaViewSN;

    @FXML
    private Label cscaViewTp;

    private MainMenuController mainMenuController;

    @FXML
    private void initialize() {

        if(certWrapper != null) {
            closeViewCscaBtn.setOnAction(event -> {
                Node nd = (Node) event.getSource();
                Stage currStage = (Stage) nd.getScene().getWindow();
                currStage.close();
            });

            CscaHolderLbl.setText(certWrapper.getCertificate().getNameSubjectDN());
            // Distinguished names can be long, so the label is capped at 400 wide and wraps rather
            // than widening the window.
            CscaHolderLbl.setMaxWidth(400.);
            CscaHolderLbl.setWrapText(true);

            CscaIssuerLbl.setText(certWrapper.getCertificate().getNameIssuerDN());
            CscaIssuerLbl.setMaxWidth(400.);
            CscaIssuerLbl.setWrapText(true);

            PublicKeyInfoLbl.setText(certWrapper.getCertificate().getX509Certificate().getPublicKey().getAlgorithm());
            SignatureLabelInfoLbl.setText(certWrapper.getCertificate().getX509Certificate().getSigAlgName());
            CscaEffDateLbl.setText("Not before: " + certWrapper.getCertificate().getNotBefore().toString());
            CscaExpDateLbl.setText("Not after: " + certWrapper.getCertificate().getNotAfter().toString());

            cscaViewSN.setText(certWrapper.getCertificate().getX509Certificate().getSerialNumber().toString());
            try {
                // The thumbprint is the digest of the certificate's DER encoding, printed as 64
                // lowercase hex characters (32 bytes, two characters each).
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(certWrapper.getCertificate().getX509Certificate().getEncoded());

                cscaViewTp.setText(DatatypeConverter.printHexBinary(md.digest()).toLowerCase());
            }
            catch (NoSuchAlgorithmException | CertificateEncodingException e) {
                LOGGER.info(e.getMessage());
            }
        }
    }

    /**
     * Only stores the wrapper and refreshes no labels, so calling it after loading leaves the view
     * unchanged.
     */
    public void setCertificate(CscaCertWrapper certWrapper) {
        this.certWrapper = certWrapper;
    }

}
