// Stand-in for ActiveAndroid's @Column (com.activeandroid.annotation.Column); ActiveAndroid is served by no
// registry. Marks a field of a Model subclass (or of one of its superclasses) as a table column.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
	/**
	 * Required here, whereas in ActiveAndroid name() defaults to empty and the field's name is
	 * used then.
	 */
	String name();
}
