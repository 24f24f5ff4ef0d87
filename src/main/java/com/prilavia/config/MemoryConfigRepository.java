/*
 * Keeps configuration in two maps of containers, one for simple entities and one for complex ones,
 * each keyed by the container's full path. Every read and write, whether on the repository, a
 * container or an entity, synchronizes on the one repository instance, so a single lock orders all
 * access. Entities are found by path by splitting at the last '/' and looking up the container,
 * and property sets are copied in and out rather than handed over.
 */
package com.prilavia.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The default configuration repository: held in memory for the life of the process.
 * Containers are keyed by their path; an entity is found by splitting its path at the last '/'.
 */
final class MemoryConfigRepository implements IConfigRepository {
    private final Map<String, SimpleContainer> simpleContainers = new LinkedHashMap<String, SimpleContainer>();
    private final Map<String, ComplexContainer> complexContainers = new LinkedHashMap<String, ComplexContainer>();

    /**
     * A container of named entities, kept in creation order.
     */
    private abstract class Container<T> {
        /**
         * Insertion order of this LinkedHashMap gives the creation-order iteration; a name removed
         * and created again goes to the end.
         */
        final Map<String, T> entities = new LinkedHashMap<String, T>();

        /**
         * Called by createEntity only when the name is absent, so an existing entity is returned
         * unchanged.
         */
        abstract T newEntity(String name);

        public T getEntity(String name) {
            // Locks the enclosing repository, not the container, so container calls are ordered
            // with the repository's synchronized methods and with the entities' property access.
            synchronized (MemoryConfigRepository.this) {
                return entities.get(name);
            }
        }

        public T createEntity(String name) {
            synchronized (MemoryConfigRepository.this) {
                return entities.computeIfAbsent(name, this::newEntity);
            }
        }

        public void removeEntity(String name) {
            synchronized (MemoryConfigRepository.this) {
                entities.remove(name);
            }
        }

        public Iterator<T> iterator() {
            synchronized (MemoryConfigRepository.this) {
                // Copies the values under the lock, so the iterator does not fail when entities
                // are created or removed later, and its remove touches only the copy.
                return new ArrayList<T>(entities.values()).iterator();
            }
        }
    }

    private final class SimpleContainer extends Container<IConfigSimpleEntity> implements IConfigSimpleEntityContainer {
        @Override
        IConfigSimpleEntity newEntity(String name) {
            return new SimpleEntity(name);
        }
    }

    private final class ComplexContainer extends Container<IConfigComplexEntity> implements IConfigComplexEntityContainer {
        @Override
        IConfigComplexEntity newEntity(String name) {
            return new ComplexEntity(name);
        }
    }

    private final class SimpleEntity implements IConfigSimpleEntity {
        private final String name;
        private final Properties props = new Properties();

        SimpleEntity(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Properties getProperties() {
            synchronized (MemoryConfigRepository.this) {
                return copy(props);
            }
        }

        @Override
        public String getProperty(String key, String dflt) {
            synchronized (MemoryConfigRepository.this) {
                return props.getProperty(key, dflt);
            }
        }

        @Override
        public void setProperty(String key, String value) {
            synchronized (MemoryConfigRepository.this) {
                if (value == null) {
                    // Properties.setProperty rejects a null value, so null is turned into a
                    // removal here.
                    props.remove(key);
                }
                else {
                    props.setProperty(key, value);
                }
            }
        }

        @Override
        public void setProperties(Properties values) {
            synchronized (MemoryConfigRepository.this) {
                if (values == null) {
                    props.clear();
                }
                else {
                    // Merges rather than replaces: for old {a=1, b=2} and values {b=3}, the result
                    // is {a=1, b=3}, so a full replacement needs a null call first.
                    props.putAll(values);
                }
            }
        }
    }

    private final class ComplexEntity implements IConfigComplexEntity {
        private final String name;
        private final Map<String, Properties> sets = new LinkedHashMap<String, Properties>();

        ComplexEntity(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Properties getProperties(String setName) {
            synchronized (MemoryConfigRepository.this) {
                Properties props = sets.get(setName);
                return props == null ? null : copy(props);
            }
        }

        @Override
        public IConfigComplexEntity setProperties(String setName, Properties props) {
            synchronized (MemoryConfigRepository.this) {
                if (props == null) {
                    sets.remove(setName);
                }
                else {
                    // Stores a copy, so later changes to the caller's Properties do not alter the
                    // stored set.
                    sets.put(setName, copy(props));
                }
            }
            return this;
        }

        @Override
        public void setProperty(String setName, String key, String value) {
            synchronized (MemoryConfigRepository.this) {
                // Creates an empty set on first use, so the set exists after this call even if
                // setProperties removed it before.
                sets.computeIfAbsent(setName, n -> new Properties()).setProperty(key, value);
            }
        }
    }

    private static Properties copy(Properties props) {
        Properties copy = new Properties();
        // putAll copies only the entries, not any defaults chained to the source Properties.
        copy.putAll(props);
        return copy;
    }

    private static <T> T getEntity(Map<String, ? extends Container<T>> containers, String path) {
        // For "a/b/c" the container path is "a/b" and the name "c"; a path ending in '/' looks up
        // an empty name.
        int slash = path.lastIndexOf('/');
        if (slash < 0) {
            return null;
        }
        // Reads the entities map directly rather than through Container.getEntity; both callers
        // already hold the repository lock.
        Container<T> container = containers.get(path.substring(0, slash));
        return container == null ? null : container.entities.get(path.substring(slash + 1));
    }

    @Override
    public synchronized IConfigSimpleEntityContainer getSimpleEntityContainer(String path) {
        return simpleContainers.get(path);
    }

    @Override
    public synchronized IConfigSimpleEntityContainer createSimpleEntityContainer(String path) {
        // Returns the existing container when the path is present, so repeated creates share one
        // container.
        return simpleContainers.computeIfAbsent(path, p -> new SimpleContainer());
    }

    @Override
    public synchronized IConfigSimpleEntity getSimpleEntity(String path) {
        return getEntity(simpleContainers, path);
    }

    @Override
    public synchronized IConfigComplexEntityContainer getComplexEntityContainer(String path) {
        return complexContainers.get(path);
    }

    @Override
    public synchronized IConfigComplexEntityContainer createComplexEntityContainer(String path) {
        return complexContainers.computeIfAbsent(path, p -> new ComplexContainer());
    }

    @Override
    public synchronized IConfigComplexEntity getComplexEntity(String path) {
        return getEntity(complexContainers, path);
    }

    @Override
    public synchronized void removeComplexEntityContainer(String path) {
        // Removing the container drops its entities from path lookups, but references already
        // handed out stay usable.
        complexContainers.remove(path);
    }
}
