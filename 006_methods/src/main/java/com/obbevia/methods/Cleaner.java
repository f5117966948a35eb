package com.obbevia.methods;

/**
 * Work run once a scan is over, such as deleting a temporary folder.
 */
public interface Cleaner {

  void clean();

}
