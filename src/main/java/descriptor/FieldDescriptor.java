/*
 * Describes a named field together with its annotations, which are stored by annotation type.
 * of(name) builds a descriptor with no annotations. The Builder collects annotations and, at build
 * time, copies them into an unmodifiable map, so later builder calls leave a built descriptor
 * unchanged. Equality and hashing combine the name with that map.
 */
package descriptor;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FieldDescriptor {
  private final String name;
  private final Map properties;

  private FieldDescriptor(String name, Map properties) {
    super();
    this.name = name;
    this.properties = properties;
  }

  public static Builder builder(String name) {
    return new Builder(name);
  }

  public static FieldDescriptor of(String name) {
    return new FieldDescriptor(name, Collections.emptyMap());
  }

  public String getName() {
    return this.name;
  }

  public Annotation getAnnotation(Class annotationType) {
    // Returns null when no annotation of that type was added.
    return (Annotation) this.properties.get(annotationType);
  }

  public String toString() {
    return "FieldDescriptor{name=" + this.name + ", properties=" + this.properties.values() + "}";
  }

  public boolean equals(Object other) {
    if (this == other) {
      return true;
    } else if (!(other instanceof FieldDescriptor)) {
      return false;
    } else {
      FieldDescriptor that = (FieldDescriptor) other;
      // Example: a built descriptor with no added annotations equals of(name) for the same name,
      // since both hold the empty map.
      return !this.name.equals(that.name) ? false : this.properties.equals(that.properties);
    }
  }

  public int hashCode() {
    return this.name.hashCode() * 31 + this.properties.hashCode();
  }

  public static final class Builder {
    private final String name;
    private Map annotations = null;

    Builder(String name) {
      super();
      this.name = name;
    }

    public FieldDescriptor build() {
      // Copying before wrapping means later addAnnotation calls on this builder do not reach the
      // built descriptor.
      return new FieldDescriptor(this.name, this.annotations == null ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap(this.annotations)));
    }

    public Builder addAnnotation(Annotation annotation) {
      if (this.annotations == null) {
        this.annotations = new HashMap();
      }

      // Keying by annotationType means a second annotation of the same type replaces the first.
      this.annotations.put(annotation.annotationType(), annotation);
      return this;
    }

  }

}
