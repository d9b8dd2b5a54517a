/* Stand-in for Python's os module: the environ mapping that EngineRoot fills. */
package pyengine

class Os {
    val environ = Environ()

    class Environ : LinkedHashMap<String, String>(System.getenv()) {
        fun setdefault(key: String, value: String): String = getOrPut(key) { value }
    }
}
