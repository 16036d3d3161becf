/*
 * Stand-in for the parser library's counting map (outside code): put adds to a key's count.
 */
package nl.zendatix.annot.tools.util;

import java.util.HashMap;

public class CountHash<K> extends HashMap<K, Integer> {

    @Override
    public Integer put(K key, Integer n) {
        Integer count = get(key);
        return super.put(key, count == null ? n : count + n);
    }
}
