// Stands in for the maker's search library (de.braretix.search.shared): what a loader is told about one load.
package de.braretix.search.shared

class LoaderContext
