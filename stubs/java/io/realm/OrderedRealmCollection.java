/* Stand-in for Realm's io.realm.OrderedRealmCollection (see Realm.java): an ordered list of stored objects. */
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {
}
