// Stand-in for the embedded database engine's DataModule, which can't be built here: marks the class that holds a program's data access.
package com.borland.dx.dataset;

/**
 * Marks a class that holds the data access of a program (LissDataModule, GShareDataModule).
 */
public interface DataModule {
}
