// Stand-in for the embedded database engine's DataModule, which can't be built here: keeps the store in a local file through H2.
package com.borland.dx.dataset;

/**
 * Marks a class that holds the data access of a program (LissDataModule, GShareDataModule).
 */
public interface DataModule {
}
