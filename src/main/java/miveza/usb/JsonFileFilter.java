/*
 * Filename filter that accepts a name only if its lowercase form ends in .json. For example,
 * Run.JSON is accepted and run.json.bak is not.
 */
package miveza.usb;

import com.altalia.ambitconnect.UpdaterApplication;

import java.io.File;
import java.io.FilenameFilter;

public class JsonFileFilter implements FilenameFilter {
    public JsonFileFilter(final UpdaterApplication application) {
    }

   public boolean accept(final File dir, final String name) {
       final String lowerCase = name.toLowerCase();
       return lowerCase.endsWith(".json");
   }
}
