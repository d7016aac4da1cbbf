/*
 * Maps language codes to lazily built Language instances and resolves one by code or from the
 * default locale. Russian is the only entry and is also the fallback for any unknown code.
 */
package app.currency.format;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import app.currency.format.ru.RussianCurrency;

public class Localizations {
    private static Logger logger = Logger.getLogger(Localizations.class.getName());

    private static Map<String, LazyValue<Language>> languages = new HashMap<String, LazyValue<Language>>() {{
        put("ru", new LazyValue<Language>() {
            @Override
            protected Language create() {
                return new RussianCurrency();
            }
        });
    }};

    public static Language current() {
        return forLanguage(Locale.getDefault().getLanguage());
    }

    public static Language forLanguage(String lang) {
        LazyValue<Language> ln = languages.get(lang);
        if (ln != null) {
            return ln.get();
        }

        // An unmatched code, including null, is logged and answered with the Russian language
        // instead of failing.
        logger.warning("language " + lang + " not found. Falling back to Russian");
        return languages.get("ru").get();
    }

    abstract static class LazyValue<T> {
        T value;

        public T get() {
            // Null marks the unbuilt state, so a create that returned null would be rerun on every
            // get.
            if (value == null) {
                value = create();
            }
            return value;
        }

        protected abstract T create();
    }
}
