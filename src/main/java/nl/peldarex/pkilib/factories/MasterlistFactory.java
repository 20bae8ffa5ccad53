/*
 * Creates a PkiMasterList from raw bytes through a static method on a class that cannot be
 * instantiated.
 */
package nl.peldarex.pkilib.factories;

import nl.peldarex.pkilib.emrtd.icao.PkiMasterList;
import nl.peldarex.pkilib.exceptions.InvalidMasterListException;

public class MasterlistFactory {
    
    private MasterlistFactory() {
        
    }
    
    public static PkiMasterList createMasterlist(byte[] binary) throws InvalidMasterListException {
        return new PkiMasterList(binary);
    }
}
