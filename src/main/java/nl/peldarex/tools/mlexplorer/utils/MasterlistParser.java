package nl.peldarex.tools.mlexplorer.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import nl.peldarex.pkilib.emrtd.icao.PkiMasterList;
import nl.peldarex.pkilib.exceptions.InvalidMasterListException;
import nl.peldarex.pkilib.factories.MasterlistFactory;

/**
 * Reads a master list file from disk; it is not meant to be instantiated.
 */
public class MasterlistParser {

    private MasterlistParser() {

    }

    /**
     * The file may hold a signed, unsigned or Base64 encoded master list.
     */
    public static PkiMasterList getMasterlistFromFile(File masterlistFile) throws IOException, InvalidMasterListException {
        // The whole file is read into memory first. A missing or unreadable file throws
        // IOException before any parsing.
        return MasterlistFactory.createMasterlist(Files.readAllBytes(masterlistFile.toPath()));
    }
}
