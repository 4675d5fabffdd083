package mp3tag.utils;

import com.mpatric.mp3agic.ID3Wrapper;

import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mp3tag.utils.exception.VelocityFilenameException;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.VelocityException;

/**
 * Converts between the id3 tags of a file and its file name with Velocity templates
 * such as {@code $artist - $song}.
 */
public class Converter {

    private static final Logger logger = LogManager.getLogger(Converter.class);

    /**
     * Template variable to the bean property of the {@link ID3Wrapper}.
     */
    public static final Map<String, String> velocityParameter = new LinkedHashMap<>();

    /**
     * Template variable to the bean property of the ID3v2 tag, addressed as {@code id3v2Tag.<property>}.
     */
    public static final Map<String, String> velocityParameterID3V2 = new LinkedHashMap<>();

    // $var, $!var, ${var} and $!{var}
    private static final Pattern VARIABLE_PATTERN = Pattern.compile("\\$!?(?:\\{([a-zA-Z][\\w-]*)}|([a-zA-Z][\\w-]*))");

    private static final VelocityEngine velocityEngine = new VelocityEngine();

    static {
        velocityParameter.put("artist", "artist");
        velocityParameter.put("song", "title");
        velocityParameter.put("trackNr", "track");
        velocityParameter.put("album", "album");
        velocityParameter.put("year", "year");
        velocityParameter.put("albumArtist", "albumArtist");
        velocityParameter.put("genre", "genreDescription");
        velocityParameter.put("comment", "comment");
        velocityParameter.put("composer", "composer");
        velocityParameter.put("originalArtist", "originalArtist");
        velocityParameter.put("copyright", "copyright");
        velocityParameter.put("url", "url");
        velocityParameter.put("encoder", "encoder");

        velocityParameterID3V2.put("publisher", "publisher");
        velocityParameterID3V2.put("bpm", "BPM");
        velocityParameterID3V2.put("discNr", "partOfSet");
        velocityParameterID3V2.put("grouping", "grouping");
        velocityParameterID3V2.put("itunesComment", "itunesComment");
        velocityParameterID3V2.put("artistUrl", "artistUrl");
        velocityParameterID3V2.put("publisherUrl", "publisherUrl");

        velocityEngine.init();
    }

    private Converter() {
    }

    /**
     * Renders the file name template with the tag values of the wrapper.
     * A variable without value is left empty; when none of the variables has a value, or the name
     * holds no letter or digit, the template itself is returned (the caller keeps the old name then).
     *
     * @param id3Wrapper the tags
     * @param format     the Velocity template, e.g. {@code $artist - $song}
     * @return the file name without ending
     * @throws VelocityFilenameException the template cannot be rendered
     */
    public static String id3WrapperToFilenameConverter(ID3Wrapper id3Wrapper, String format) throws VelocityFilenameException {
        if (format == null || id3Wrapper == null) {
            throw new VelocityFilenameException("No save format or tags given");
        }
        Map<String, Object> values = readTagValues(id3Wrapper);

        // first without the missing values: Velocity then leaves their references as they are
        String filename = render(values, format, false);
        if (filename.equals(format)) {
            return format;
        }
        filename = render(values, format, true).trim();
        if (!filename.matches(".*[\\p{L}\\p{N}].*")) {
            return format;
        }
        return filename;
    }

    /**
     * Reads the tag values out of a file name by the template: every variable is a group,
     * the text between them must stand in the file name as it is.
     *
     * @param filename     the file name without ending
     * @param format       the Velocity template, e.g. {@code $artist - $song}
     * @param partialMatch true when the template needs to match only the beginning of the file name
     *                     (to show the values while the template is typed), false when it must match the whole name
     * @return getter name of the tag field (e.g. {@code getArtist}) to the value, in template order;
     * empty when the file name does not match
     */
    public static Map<String, String> filenameToID3WrapperConverter(String filename, String format, boolean partialMatch) {
        Map<String, String> result = new LinkedHashMap<>();
        if (filename == null || StringUtils.isEmpty(format)) {
            return result;
        }

        StringBuilder regex = new StringBuilder();
        List<String> variables = new ArrayList<>();
        Matcher variableMatcher = VARIABLE_PATTERN.matcher(format);
        int literalStart = 0;
        while (variableMatcher.find()) {
            if (variableMatcher.start() > literalStart) {
                regex.append(Pattern.quote(format.substring(literalStart, variableMatcher.start())));
            }
            variables.add(variableMatcher.group(1) != null ? variableMatcher.group(1) : variableMatcher.group(2));
            // the last field takes the rest of the name, the others as little as possible
            regex.append(variableMatcher.end() == format.length() ? "(.*)" : "(.*?)");
            literalStart = variableMatcher.end();
        }
        if (literalStart < format.length()) {
            regex.append(Pattern.quote(format.substring(literalStart)));
        }

        Matcher filenameMatcher = Pattern.compile(regex.toString()).matcher(filename);
        if (!(partialMatch ? filenameMatcher.lookingAt() : filenameMatcher.matches())) {
            return result;
        }

        for (int i = 0; i < variables.size(); i++) {
            String property = velocityParameter.containsKey(variables.get(i)) ?
                    velocityParameter.get(variables.get(i)) : velocityParameterID3V2.get(variables.get(i));
            String value = StringUtils.trim(filenameMatcher.group(i + 1));
            if (property != null && StringUtils.isNotEmpty(value)) {
                result.put("get" + StringUtils.capitalize(property), value);
            }
        }
        return result;
    }

    // template variable to the tag value, null when the tag field is not set
    private static Map<String, Object> readTagValues(ID3Wrapper id3Wrapper) {
        Map<String, Object> values = new LinkedHashMap<>();
        velocityParameter.forEach((variable, property) -> values.put(variable, readProperty(id3Wrapper, property)));
        // the track number without the number of tracks ("3/12")
        if (values.get("trackNr") != null) {
            values.put("trackNr", StringUtils.substringBefore(values.get("trackNr").toString(), "/"));
        }
        velocityParameterID3V2.forEach((variable, property) -> values.put(variable,
                id3Wrapper.getId3v2Tag() == null ? null : readProperty(id3Wrapper, "id3v2Tag." + property)));
        return values;
    }

    private static Object readProperty(ID3Wrapper id3Wrapper, String property) {
        try {
            Object value = PropertyUtils.getProperty(id3Wrapper, property);
            // numeric fields are negative when not set
            return value instanceof Integer && (Integer) value < 0 ? null : value;
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException | RuntimeException e) {
            logger.warn("Cannot read tag field " + property, e);
            return null;
        }
    }

    private static String render(Map<String, Object> values, String format, boolean missingAsEmpty) throws VelocityFilenameException {
        VelocityContext context = new VelocityContext();
        values.forEach((variable, value) -> {
            if (value != null || missingAsEmpty) {
                context.put(variable, value == null ? "" : value);
            }
        });

        StringWriter writer = new StringWriter();
        try {
            velocityEngine.evaluate(context, writer, "filename", format);
        } catch (VelocityException e) {
            throw new VelocityFilenameException("Cannot use save format " + format, e);
        }
        return writer.toString();
    }
}
