package com.quavaren.wallaby.volley;

import com.google.gson.FieldNamingStrategy;

import java.lang.reflect.Field;

/**
 * Maps a field to its JSON key: the leading underscore goes, and camelCase becomes snake_case
 * (_menuColor and menuColor both read "menu_color").
 */
public class BenNamingStrategy implements FieldNamingStrategy {
    @Override
    public String translateName(Field f) {
        String name = f.getName();
        // Only one leading underscore is dropped.
        if (name.startsWith("_")) {
            name = name.substring(1);
        }
        StringBuilder key = new StringBuilder(name.length() + 4);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isUpperCase(c)) {
                // Every capital gets its own underscore except at the start: "URL" reads "u_r_l",
                // "_Name" reads "name".
                if (key.length() > 0) key.append('_');
                key.append(Character.toLowerCase(c));
            } else {
                key.append(c);
            }
        }
        return key.toString();
    }
}
