/*
 * Applies the same test as JsonFileFilter. A name passes only if, lowercased, it ends with .json,
 * so data.Json is accepted and data.json.tmp is rejected.
 */
package miveza.usb;

import com.altalia.ambitconnect.UpdaterApplication;

import java.io.File;
import java.io.FilenameFilter;

public class JsonFilenameFilter implements FilenameFilter {

    public JsonFilenameFilter(final UpdaterApplication application) {

    }

   public boolean accept(final File dir, final String name) {
       final String lowercaseName = name.toLowerCase();
       return lowercaseName.endsWith(".json");
   }
}
