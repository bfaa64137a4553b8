/*
 * Declares a package-private class with no fields or methods.
 */
package nl.evvono.rox.sync;

class DataDownloader {}
