/*
 * Runs one search over the search database in a background thread and answers reads about its
 * results. An encoded query is parsed into SearchLayers, and setSimpleQuery builds one layer with
 * one pattern. doQuery resets the counters and frequency map and starts a thread that selects each
 * layer's tiers, reads annotations one node at a time and anchors hits in the first layer's tiers,
 * with each later layer matched against the one before it. Hits are stored as annotation and tier
 * ids inside the SearchLayers, and getHits reads their texts and context back from the database.
 * The worker thread and callers share _stats and _frequencyMap, and each is read and written only
 * while holding a lock on itself.
 */
package nl.zendatix.annot.search.lib;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import nl.zendatix.corpusstructure.NodeIdUtils;

import org.apache.log4j.Logger;

/**
 * The Class PostgresQuery: one worker of a search. It runs a query, encoded as SearchLayers, over
 * the tiers of some files in the search database, in its own thread, and keeps the hits in the
 * layers.
 */
public class PostgresQuery {

    private static Logger _logger = Logger.getLogger("Searchlib.PostgresQuery");

    /**
     * Layers are split by LAYER_SPLITTER and a layer's fields by FIELD_SPLITTER. The first field
     * holds tier constraints joined by TIER_SPLITTER, and each pattern then takes four fields.
     * MODE_SPLITTER joins scope, case and match kind inside a pattern's mode.
     */
    public static final String LAYER_SPLITTER = "xxxLAYER_SPLITTERxxx";
    public static final String FIELD_SPLITTER = "xxxFIELD_SPLITTERxxx";
    public static final String TIER_SPLITTER = "xxxTIER_SPLITTERxxx";
    public static final String MODE_SPLITTER = "xxxMODE_SPLITTERxxx";

    /** The tier fields that a tier constraint "field=value" may name. */
    private static final List<String> TIER_FIELDS = Arrays.asList("tier_name", "tier_type", "participant", "annotator");

    /** The highest hit number that SearchLayer keeps. */
    private static final int MAX_HITS_PER_ANNOTATION = Short.MAX_VALUE;

    private final String _name;
    private final SearchClient _searchClient;
    private final LuceneQuery _luceneQuery;

    private String _encodedQuery = null;
    private ArrayList<SearchLayer> _layers = new ArrayList<SearchLayer>();
    /**
     * These are milliseconds, and a value of 0 or below switches its check off in
     * meetsTimeConstraints.
     */
    private long _minDuration, _maxDuration, _minStart, _maxEnd;

    /**
     * _stats is guarded by locking on itself, and the ordered lists by locking _frequencyMap. They
     * are caches that FrequencyInfoTools fills once and doQuery empties.
     */
    private final SearchStatistics _stats = new SearchStatistics();
    private final HashMap<String, FrequencyInfo> _frequencyMap = new HashMap<String, FrequencyInfo>();
    private final ArrayList<FrequencyInfo> _orderedFrequencyInfoByAnnotation = new ArrayList<FrequencyInfo>();
    private final ArrayList<FrequencyInfo> _orderedFrequencyInfoByFrequency = new ArrayList<FrequencyInfo>();

    /**
     * These flags are volatile because the worker writes _running and the caller writes _cancelled
     * without a lock.
     */
    private volatile boolean _running = false;
    private volatile boolean _cancelled = false;
    private Thread _thread = null;

    /** An annotation of a tier, as the search reads it. */
    private static class Annotation {
        int annId;
        long beginTime, endTime;
        String text;
    }

    /** A tier of a layer's domain. */
    private static class Tier {
        int tierId;
        List<Annotation> annotations;
    }

    /** Where one layer matched: its tier and the position in it of each pattern. */
    private static class Match {
        Tier tier;
        /**
         * Entries are indexes into tier.annotations, one per pattern of the layer. They are not
         * the position column.
         */
        int[] positions;

        Annotation annotation(int patternIndex) {
            return tier.annotations.get(positions[patternIndex]);
        }
    }

    /**
     * Instantiates a new PostgreSQL query worker.
     *
     * @param luceneDirectory a Lucene index to narrow the tiers with, or null
     * @param name the name of the worker's thread
     */
    public PostgresQuery(String url, String usr, String pwd, File luceneDirectory, String name) throws IOException, SQLException {
        _name = name;
        // Each worker opens its own SearchClient, and the Lucene index is optional.
        _searchClient = new SearchClient(url, usr, pwd);
        _luceneQuery = luceneDirectory == null ? null : new LuceneQuery(luceneDirectory);
    }

    /** One layer with one pattern, matched as matchMode, in the tiers that meet tierConstraints. */
    public void setSimpleQuery(String pattern, String matchScope, boolean caseInsensitive, String matchMode, ArrayList<String> tierConstraints) {
        // Trace for pattern "ab", scope "annotation", case insensitive, "substring match" and no
        // constraints: the result is "" F "ab" F mode F F, with F standing for FIELD_SPLITTER. It
        // splits into five fields, which makes one pattern group.
        StringBuilder query = new StringBuilder();
        for (int i = 0; tierConstraints != null && i < tierConstraints.size(); i++) {
            query.append(i > 0 ? TIER_SPLITTER : "").append(tierConstraints.get(i));
        }
        // The case and kind parts keep a leading space, which is the form occurrences compares
        // against. Any kind other than " regular expression" or " exact match" is searched as a
        // substring.
        String mode = matchScope + MODE_SPLITTER + (caseInsensitive ? " case insensitive" : " case sensitive") + MODE_SPLITTER + " " + matchMode;
        query.append(FIELD_SPLITTER).append(pattern).append(FIELD_SPLITTER).append(mode).append(FIELD_SPLITTER).append(FIELD_SPLITTER);
        createLayers(query.toString());
    }

    public void setGlobalTimeConstraints(long minDuration, long maxDuration, long minStart, long maxEnd) {
        _minDuration = minDuration;
        _maxDuration = maxDuration;
        _minStart = minStart;
        _maxEnd = maxEnd;
    }

    /**
     * A null query gives no layers, and search then stops with a warning.
     */
    public void createLayers(String encodedQuery) {
        _layers = parseLayers(encodedQuery);
        _encodedQuery = encodedQuery;
    }

    private static ArrayList<SearchLayer> parseLayers(String encodedQuery) {
        ArrayList<SearchLayer> layers = new ArrayList<SearchLayer>();
        if (encodedQuery == null) {
            return layers;
        }
        // The -1 limit keeps trailing empty fields. Without it the simple query's last two empty
        // fields would be dropped, leaving three fields and no pattern.
        for (String encodedLayer : encodedQuery.split(LAYER_SPLITTER, -1)) {
            SearchLayer layer = new SearchLayer();
            String[] fields = encodedLayer.split(FIELD_SPLITTER, -1);
            // This split has no limit, and empty constraints are skipped, so an empty first field
            // adds no constraint.
            for (String constraint : fields[0].split(TIER_SPLITTER)) {
                if (constraint.length() > 0) {
                    layer.addTierConstraint(constraint);
                }
            }
            // Fields after the first are taken four at a time, and an incomplete trailing group is
            // ignored.
            for (int i = 1; i + 3 < fields.length; i += 4) {
                layer.addPattern(fields[i], fields[i + 1], fields[i + 2], fields[i + 3]);
            }
            layers.add(layer);
        }
        return layers;
    }

    /**
     * Starts the query (encodedQuery, or the one set before when null) on the tiers of the nodes
     * that meet tierConstraintSQL, in the worker's own thread.
     */
    public void doQuery(Set<String> nodeIds, String tierConstraintSQL, String encodedQuery) {
        // Any earlier worker is joined before the shared state is reset under it.
        cancelQuery();
        createLayers(encodedQuery != null ? encodedQuery : _encodedQuery);
        synchronized (_stats) {
            _stats.reset();
        }
        synchronized (_frequencyMap) {
            _frequencyMap.clear();
            _orderedFrequencyInfoByAnnotation.clear();
            _orderedFrequencyInfoByFrequency.clear();
        }
        final String[] nodes = nodeIds.toArray(new String[0]);
        // The filter goes into the SQL as written, inside parentheses, and when it is missing it
        // becomes TRUE.
        final String filter = tierConstraintSQL == null || tierConstraintSQL.length() == 0 ? "TRUE" : tierConstraintSQL;
        _cancelled = false;
        // _running is set before the thread starts, so isRunning is already true when doQuery
        // returns.
        _running = true;
        _thread = new Thread(_name) {
            @Override
            public void run() {
                try {
                    search(nodes, filter);
                } catch (Exception e) {
                    // A failed query is only logged, and finally clears _running, so it looks like
                    // a finished one with the counts it reached.
                    _logger.error(_name + ": query failed: " + e, e);
                } finally {
                    _running = false;
                }
            }
        };
        _thread.start();
    }

    public boolean isRunning() {
        return _running;
    }

    /** Stops a running query and waits for its thread to end. */
    public void cancelQuery() {
        // The worker checks the flag only between tiers, so join waits for the current tier to
        // finish. The loop joins again if the wait is interrupted.
        _cancelled = true;
        while (_thread != null && _thread.isAlive()) {
            try {
                _thread.join();
            } catch (InterruptedException ie) {
                _logger.debug("Interrupted while waiting for the query to stop");
            }
        }
    }

    public SearchStatistics getSearchStatistics() {
        SearchStatistics copy = new SearchStatistics();
        synchronized (_stats) {
            // Counters are copied under the _stats lock and the item count under the map lock, so
            // the two parts may come from slightly different moments.
            copy.setStartTime(System.currentTimeMillis() - _stats.getAge());
            copy.progress = _stats.progress;
            copy.nAnnotationsSearched = _stats.nAnnotationsSearched;
            copy.nAnnotationsWithHit = _stats.nAnnotationsWithHit;
            copy.nHits = _stats.nHits;
        }
        synchronized (_frequencyMap) {
            copy.nFrequencyInfoItems = _frequencyMap.size();
        }
        return copy;
    }

    private void search(String[] nodes, String filter) throws SQLException {
        // The first layer anchors every hit, so without a pattern there it cannot find any.
        if (_layers.isEmpty() || _layers.get(0).isEmpty()) {
            _logger.warn(_name + ": no pattern in the first layer, nothing to search");
            return;
        }
        // per layer, the tiers of its domain by node
        List<Map<String, List<Tier>>> layerTiers = new ArrayList<Map<String, List<Tier>>>();
        for (SearchLayer layer : _layers) {
            // Every layer's domain is selected before the search, and selectTiers also stores each
            // layer's tier id list in that layer.
            layerTiers.add(selectTiers(layer, nodes, filter));
        }
        // Progress counts only first-layer tiers: with four tiers it reads 0.5 after two. With
        // none, the loop never divides and progress becomes 1.
        int nTiers = 0, nDone = 0;
        for (List<Tier> tiers : layerTiers.get(0).values()) {
            nTiers += tiers.size();
        }
        for (Map.Entry<String, List<Tier>> node : layerTiers.get(0).entrySet()) {
            // Annotations are loaded per node, for every layer's tiers of that node, just before
            // its tiers are searched.
            selectAnnotations(node.getKey(), layerTiers);
            for (Tier tier : node.getValue()) {
                if (_cancelled) {
                    return;
                }
                // The node id is kept per hit as an int, and readHit turns it back with
                // NodeIdUtils.TONODEID.
                searchTier(tier, NodeIdUtils.TOINT(node.getKey()), layerTiers, node.getKey());
                synchronized (_stats) {
                    _stats.progress = (float) ++nDone / nTiers;
                }
            }
        }
        synchronized (_stats) {
            _stats.progress = 1;
        }
    }

    /** The tiers of the nodes that meet the filter and the layer's constraints, by node. */
    private Map<String, List<Tier>> selectTiers(SearchLayer layer, String[] nodes, String filter) throws SQLException {
        // All node ids go in as one array parameter for ANY(?).
        StringBuilder sql = new StringBuilder("SELECT tier_id, node_id FROM search.tiers WHERE node_id = ANY(?) AND ( " + filter + " )");
        List<Object> values = new ArrayList<Object>();
        values.add(nodes);
        for (String constraint : layer.getTierConstraints()) {
            // The field is trimmed and the value is taken as written after the first '='.
            // "participant=AB" adds participant = 'AB', while "speaker=X" or a constraint with no
            // '=' adds AND FALSE, which empties the domain.
            int equalsSign = constraint.indexOf('=');
            String field = equalsSign < 0 ? "" : constraint.substring(0, equalsSign).trim();
            if (TIER_FIELDS.contains(field)) {
                sql.append(" AND ").append(field).append(" = ?");
                values.add(constraint.substring(equalsSign + 1));
            } else {
                _logger.warn(_name + ": no tier meets the unknown tier constraint: " + constraint);
                sql.append(" AND FALSE");
            }
        }
        // The LinkedHashMap below keeps this order, so nodes and tiers are searched, and hits
        // numbered, by node then tier id.
        sql.append(" ORDER BY node_id, tier_id");

        Set<Integer> candidates = null;
        // Only non-empty patterns that are neither NOT nor regular expressions become keywords.
        // With no keywords, candidates stays null and every tier is kept.
        if (_luceneQuery != null) {
            List<String> keywords = new ArrayList<String>();
            for (int j = 0; j < layer.getNumberOfPatterns(); j++) {
                if (layer.getPattern(j).length() > 0 && !layer.getPatternNOTMode(j)
                        && !" regular expression".equals(layer.getMode(j)[2])) {
                    keywords.add(layer.getPattern(j));
                }
            }
            candidates = keywords.isEmpty() ? null : _luceneQuery.getTierCandidates(keywords);
        }

        Map<String, List<Tier>> byNode = new LinkedHashMap<String, List<Tier>>();
        StringBuilder tierIds = new StringBuilder();
        for (Object[] row : select(sql.toString(), values.toArray())) {
            Tier tier = new Tier();
            tier.tierId = (Integer) row[0];
            if (candidates != null && !candidates.contains(tier.tierId)) {
                continue;
            }
            if (!byNode.containsKey(row[1])) {
                byNode.put((String) row[1], new ArrayList<Tier>());
            }
            byNode.get(row[1]).add(tier);
            tierIds.append(tierIds.length() > 0 ? "," : "").append(tier.tierId);
        }
        // The stored string is the kept tier ids joined by commas, for example "3,7,12", and it is
        // empty when no tier is kept.
        layer.setTierIdsInLayerDomain(tierIds.toString());
        return byNode;
    }

    /** Reads the annotations, in order, of the node's tiers in any layer. */
    private void selectAnnotations(String nodeId, List<Map<String, List<Tier>>> layerTiers) throws SQLException {
        // Tier objects come from separate selectTiers calls, so a tier in two layers is two
        // objects. Keying by tier id gives them one shared annotation list.
        Map<Integer, List<Annotation>> annotations = new HashMap<Integer, List<Annotation>>();
        List<Tier> nodeTiers = new ArrayList<Tier>();
        for (Map<String, List<Tier>> tiers : layerTiers) {
            if (tiers.containsKey(nodeId)) {
                nodeTiers.addAll(tiers.get(nodeId));
            }
        }
        for (Tier tier : nodeTiers) {
            annotations.put(tier.tierId, new ArrayList<Annotation>());
        }
        // Rows come ordered by tier and position, so a list index is the annotation's rank in its
        // tier. Match positions count in that rank.
        for (Object[] row : select("SELECT tier_id, ann_id, begin_time, end_time, annotation FROM search.annotations"
                + " WHERE tier_id = ANY(?) ORDER BY tier_id, position", (Object) annotations.keySet().toArray(new Integer[0]))) {
            Annotation annotation = new Annotation();
            annotation.annId = (Integer) row[1];
            // Going through Number reads the times whether the columns are INTEGER or BIGINT.
            annotation.beginTime = ((Number) row[2]).longValue();
            annotation.endTime = ((Number) row[3]).longValue();
            annotation.text = (String) row[4];
            annotations.get(row[0]).add(annotation);
        }
        for (Tier tier : nodeTiers) {
            tier.annotations = annotations.get(tier.tierId);
        }
    }

    /** Finds and keeps the hits that start in this tier of the first layer. */
    private void searchTier(Tier tier, int fileId, List<Map<String, List<Tier>>> layerTiers, String nodeId) {
        SearchLayer first = _layers.get(0);
        int start = first.getIndexOfFirstNonEmptyPattern();
        for (int p = 0; p < tier.annotations.size(); p++) {
            synchronized (_stats) {
                _stats.nAnnotationsSearched++;
            }
            String text = tier.annotations.get(p).text;
            // The annotation must contain the first layer's anchor pattern before any match is
            // built.
            List<int[]> occurrences = occurrences(first, start, text);
            if (occurrences.isEmpty()) {
                continue;
            }
            Match[] matches = new Match[_layers.size()];
            matches[0] = matchAt(first, tier, p, null);
            // Each later layer takes its first match in this node's tiers against the previous
            // layer's match, and the chain stops at the first layer without one.
            for (int l = 1; l < matches.length && matches[l - 1] != null; l++) {
                matches[l] = firstMatch(_layers.get(l), layerTiers.get(l).get(nodeId), matches[l - 1]);
            }
            // A hit needs every layer matched and the combined span to pass the global time
            // constraints.
            if (matches[matches.length - 1] == null || !meetsTimeConstraints(span(matches))) {
                continue;
            }
            synchronized (_stats) {
                _stats.nAnnotationsWithHit++;
            }
            // Each occurrence of the anchor pattern is one hit. "la la la" with "la" gives hits n,
            // n+1 and n+2 with hit numbers 1 to 3, and every other pattern gets number 1.
            for (int k = 0; k < occurrences.size() && k < MAX_HITS_PER_ANNOTATION; k++) {
                int hit;
                synchronized (_stats) {
                    // The hit index is the current count, and nHits grows only after all of the
                    // hit's entries are written.
                    hit = _stats.nHits;
                }
                for (int l = 0; l < matches.length; l++) {
                    SearchLayer layer = _layers.get(l);
                    for (int j = 0; j < layer.getNumberOfPatterns(); j++) {
                        if (layer.getPattern(j).length() > 0) {
                            layer.setHitAnnIdForPattern(j, hit, matches[l].annotation(j).annId);
                            layer.setHitNumberForPattern(j, hit, l == 0 && j == start ? k + 1 : 1);
                            layer.setHitTierIdForPattern(j, hit, matches[l].tier.tierId);
                        }
                    }
                }
                first.setHitFileId(hit, fileId);
                synchronized (_frequencyMap) {
                    // Counting is per hit, keyed by the anchor annotation's text, so three
                    // occurrences count 3. The item keeps the annId of its first hit but the
                    // offset and length of its latest.
                    FrequencyInfoTools.updateFrequencyStatistics(_frequencyMap, text, tier.annotations.get(p).annId, fileId, 0, start);
                    FrequencyInfo info = _frequencyMap.get(text);
                    info.hitPositionInAnnotation = occurrences.get(k)[0];
                    info.hitLength = occurrences.get(k)[1];
                }
                synchronized (_stats) {
                    _stats.nHits++;
                }
            }
        }
    }

    /** The first match of the layer in these tiers that meets its outer constraints against the previous layer's match. */
    private static Match firstMatch(SearchLayer layer, List<Tier> tiers, Match previous) {
        // A layer with no tiers in this node gives null. Otherwise tiers and positions are scanned
        // in order and the first match wins.
        for (int t = 0; tiers != null && t < tiers.size(); t++) {
            for (int p = 0; p < tiers.get(t).annotations.size(); p++) {
                Match match = matchAt(layer, tiers.get(t), p, previous);
                if (match != null) {
                    return match;
                }
            }
        }
        return null;
    }

    /**
     * The layer's match with its first non-empty pattern at position p of the tier: every pattern
     * at its distance from there matches, and meets its outer constraint; null if not.
     */
    private static Match matchAt(SearchLayer layer, Tier tier, int p, Match previous) {
        int n = layer.getNumberOfPatterns();
        int start = Math.max(0, layer.getIndexOfFirstNonEmptyPattern());
        Match match = new Match();
        match.tier = tier;
        match.positions = new int[n];
        // Positions spread out from the anchor through inner constraints, where constraint j links
        // pattern j to j+1. With start 0 and constraints "" and "2", the positions are p, p+1 and
        // p+3.
        match.positions[start] = p;
        for (int j = start + 1; j < n; j++) {
            match.positions[j] = match.positions[j - 1] + distance(layer.getInnerConstraint(j - 1));
        }
        for (int j = start - 1; j >= 0; j--) {
            match.positions[j] = match.positions[j + 1] - distance(layer.getInnerConstraint(j));
        }
        for (int j = 0; j < n; j++) {
            // A position outside the tier, or an annotation where pattern j does not occur, gives
            // no match. An empty pattern always occurs, so it only needs to be in range.
            if (match.positions[j] < 0 || match.positions[j] >= tier.annotations.size()
                    || occurrences(layer, j, match.annotation(j).text).isEmpty()) {
                return null;
            }
            // Pattern j is compared with the previous layer's pattern j, if that layer has one,
            // and negative times count as untimed. Spans 100-200 and 200-300 do not overlap
            // because 200 < 200 is false, and other outer values add no check.
            if (previous != null && j < previous.positions.length) {
                Annotation a = match.annotation(j), b = previous.annotation(j);
                boolean timed = a.beginTime >= 0 && a.endTime >= 0 && b.beginTime >= 0 && b.endTime >= 0;
                String outer = layer.getOuterConstraint(j);
                if ("overlap".equals(outer) && !(timed && a.beginTime < b.endTime && b.beginTime < a.endTime)) {
                    return null;
                }
                if ("aligned".equals(outer) && !(timed && a.beginTime == b.beginTime && a.endTime == b.endTime)) {
                    return null;
                }
            }
        }
        return match;
    }

    /** How many annotations further the next pattern stands: "" the next one, or a number. */
    private static int distance(String innerConstraint) {
        // A blank constraint gives 1 and "3" gives 3. A negative number places the next pattern
        // before this one.
        if (innerConstraint == null || innerConstraint.trim().length() == 0) {
            return 1;
        }
        try {
            return Integer.parseInt(innerConstraint.trim());
        } catch (NumberFormatException nfe) {
            _logger.warn("Inner constraint is not a number, taken as the next annotation: " + innerConstraint);
            return 1;
        }
    }

    /**
     * Where pattern j of the layer occurs in the text: offset and length of each occurrence. An
     * empty pattern occurs once, at 0 with length 0; a NOT pattern once, as the whole text, when
     * its pattern does not occur.
     */
    static List<int[]> occurrences(SearchLayer layer, int j, String text) {
        List<int[]> found = new ArrayList<int[]>();
        String pattern = layer.getPattern(j);
        if (pattern.length() == 0) {
            found.add(new int[] { 0, 0 });
            return found;
        }
        String[] mode = layer.getMode(j);
        // Any case value other than " case sensitive" searches case-insensitively.
        boolean caseSensitive = " case sensitive".equals(mode[1]);
        if (" regular expression".equals(mode[2])) {
            Matcher m = layer.getRegExpPattern(j).matcher(text);
            while (m.find()) {
                found.add(new int[] { m.start(), m.end() - m.start() });
            }
        } else if (" exact match".equals(mode[2])) {
            if (caseSensitive ? text.equals(pattern) : text.equalsIgnoreCase(pattern)) {
                found.add(new int[] { 0, text.length() });
            }
        } else {
            // Substring matches do not overlap, because i jumps past each one: "aaaa" with "aa"
            // gives (0,2) and (2,2), not three matches.
            for (int i = 0; i + pattern.length() <= text.length(); i++) {
                if (text.regionMatches(!caseSensitive, i, pattern, 0, pattern.length())) {
                    found.add(new int[] { i, pattern.length() });
                    i += pattern.length() - 1;
                }
            }
        }
        // NOT turns the result around: any occurrence gives none, and no occurrence gives one
        // spanning the whole text.
        if (layer.getPatternNOTMode(j)) {
            boolean none = found.isEmpty();
            found.clear();
            if (none) {
                found.add(new int[] { 0, text.length() });
            }
        }
        return found;
    }

    /** Earliest begin and latest end of the annotations of the non-empty patterns; -1 when unknown. */
    private long[] span(Match[] matches) {
        // A value of -1 means no time is known yet, and negative annotation times are skipped.
        long[] span = { -1, -1 };
        for (int l = 0; l < matches.length; l++) {
            for (int j = 0; j < matches[l].positions.length; j++) {
                if (_layers.get(l).getPattern(j).length() > 0) {
                    Annotation a = matches[l].annotation(j);
                    span(span, a.beginTime, a.endTime);
                }
            }
        }
        return span;
    }

    private static void span(long[] span, long beginTime, long endTime) {
        // The span keeps the least begin and greatest end of values 0 or above. Begins 500, -1 and
        // 300 with ends 800 and 900 give 300..900.
        if (beginTime >= 0 && (span[0] < 0 || beginTime < span[0])) {
            span[0] = beginTime;
        }
        if (endTime >= 0 && endTime > span[1]) {
            span[1] = endTime;
        }
    }

    /** Each global time constraint above 0 needs a known span that meets it. */
    private boolean meetsTimeConstraints(long[] span) {
        // A bound that is set fails when the span is unknown. With minDuration 1000, a span of
        // 300..900 lasts 600 and is rejected.
        boolean known = span[0] >= 0 && span[1] >= 0;
        return (_minDuration <= 0 || (known && span[1] - span[0] >= _minDuration))
            && (_maxDuration <= 0 || (known && span[1] - span[0] <= _maxDuration))
            && (_minStart <= 0 || (known && span[0] >= _minStart))
            && (_maxEnd <= 0 || (known && span[1] <= _maxEnd));
    }

    /**
     * The hits fromIndex to fromIndex + count - 1, with contextSize annotations of context. A hit
     * that cannot be read ends the list with an error item.
     */
    public ArrayList<SearchHit> getHits(int fromIndex, int count, int contextSize) {
        ArrayList<SearchHit> hits = new ArrayList<SearchHit>();
        int nHits = getSearchStatistics().nHits;
        // nHits is read once, so hits added during the loop are not returned. A failed read adds
        // one item whose transcriptionName holds the error, and the loop stops.
        for (int hit = Math.max(0, fromIndex); hit < nHits && hit < fromIndex + count; hit++) {
            try {
                hits.add(readHit(hit, contextSize));
            } catch (Exception e) {
                _logger.error(_name + ": cannot read hit " + hit + ": " + e, e);
                SearchHit error = new SearchHit();
                error.transcriptionName = "Error reading hit " + hit + ": " + e;
                hits.add(error);
                break;
            }
        }
        return hits;
    }

    private SearchHit readHit(int hit, int contextSize) throws SQLException {
        SearchHit searchHit = new SearchHit();
        searchHit.transcriptionNodeId = NodeIdUtils.TONODEID(_layers.get(0).getHitFileId(hit));
        Object[] node = selectOne("SELECT name, url FROM search.nodes WHERE node_id = ?", searchHit.transcriptionNodeId);
        searchHit.transcriptionName = (String) node[0];
        searchHit.transcriptionURL = (String) node[1];
        long[] span = { -1, -1 };
        int contextTier = -1, firstPosition = Integer.MAX_VALUE, lastPosition = -1;
        for (int l = 0; l < _layers.size(); l++) {
            SearchLayer layer = _layers.get(l);
            HitLayer hitLayer = new HitLayer();
            List<HitField> fields = new ArrayList<HitField>();
            for (int j = 0; j < layer.getNumberOfPatterns(); j++) {
                if (layer.getPattern(j).length() == 0) {
                    fields.add(null);
                    continue;
                }
                // There is one lookup per non-empty pattern, and selectOne throws if the
                // annotation is gone, which getHits turns into an error item.
                Object[] row = selectOne("SELECT a.begin_time, a.end_time, a.position, a.annotation, t.tier_name, t.tier_type,"
                    + " t.participant, t.annotator, t.aligned FROM search.annotations a JOIN search.tiers t ON t.tier_id = a.tier_id"
                    + " WHERE a.ann_id = ? AND a.tier_id = ?", layer.getHitAnnIdForPattern(j, hit), layer.getHitTierIdForPattern(j, hit));
                HitField field = new HitField();
                field.beginTime = ((Number) row[0]).longValue();
                field.endTime = ((Number) row[1]).longValue();
                field.positionInTier = (Integer) row[2];
                field.annotation = (String) row[3];
                field.hitNumberInAnnotation = layer.getHitNumberForPattern(j, hit);
                // Offsets are found again in the stored text, where hit number k picks the k-th
                // occurrence. When fewer than k occurrences are found, the offsets stay 0.
                List<int[]> occurrences = occurrences(layer, j, field.annotation);
                if (field.hitNumberInAnnotation <= occurrences.size()) {
                    field.hitPositionInAnnotation = occurrences.get(field.hitNumberInAnnotation - 1)[0];
                    field.hitLength = occurrences.get(field.hitNumberInAnnotation - 1)[1];
                }
                // These fields are overwritten per pattern, so the layer shows the tier of its
                // last non-empty pattern.
                hitLayer.tierName = (String) row[4];
                hitLayer.tierType = (String) row[5];
                hitLayer.participant = (String) row[6];
                hitLayer.annotator = (String) row[7];
                hitLayer.aligned = (Boolean) row[8];
                span(span, field.beginTime, field.endTime);
                // Context comes only from the first layer: the tier of its last non-empty pattern,
                // around the lowest and highest position among its patterns.
                if (l == 0) {
                    contextTier = layer.getHitTierIdForPattern(j, hit);
                    firstPosition = Math.min(firstPosition, field.positionInTier);
                    lastPosition = Math.max(lastPosition, field.positionInTier);
                }
                fields.add(field);
            }
            searchHit.layerTiers.add(hitLayer);
            searchHit.hitFields.add(fields);
        }
        searchHit.beginTime = span[0];
        searchHit.endTime = span[1];
        // Left context is nearest first: with firstPosition 10 and contextSize 3, it holds
        // positions 9, 8 and 7.
        for (Object[] row : select("SELECT annotation FROM search.annotations WHERE tier_id = ? AND position < ? AND position >= ?"
                + " ORDER BY position DESC", contextTier, firstPosition, firstPosition - contextSize)) {
            searchHit.leftContext.add((String) row[0]);
        }
        for (Object[] row : select("SELECT annotation FROM search.annotations WHERE tier_id = ? AND position > ? AND position <= ?"
                + " ORDER BY position", contextTier, lastPosition, lastPosition + contextSize)) {
            searchHit.rightContext.add((String) row[0]);
        }
        return searchHit;
    }

    public ArrayList<FrequencyInfo> getFrequencyInfo(int fromIndex, int count, boolean sortByFreq) {
        // The ordered lists are built at the first call after doQuery and kept. Items counted
        // later reach them only after the next doQuery.
        synchronized (_frequencyMap) {
            return FrequencyInfoTools.getFrequencyInfo(_frequencyMap, _orderedFrequencyInfoByAnnotation,
                _orderedFrequencyInfoByFrequency, fromIndex, count, sortByFreq);
        }
    }

    /** Node id, url, tier name, begin and end time of the annotation; empty when unknown. */
    public ArrayList<Object> getViewerParametersFor(int annId, int fileId) {
        ArrayList<Object> parameters = new ArrayList<Object>();
        try {
            // The row's columns go in query order, and no match gives an empty list, as an SQL
            // error does after it is logged.
            for (Object[] row : select("SELECT n.node_id, n.url, t.tier_name, a.begin_time, a.end_time FROM search.annotations a"
                    + " JOIN search.tiers t ON t.tier_id = a.tier_id JOIN search.nodes n ON n.node_id = t.node_id"
                    + " WHERE a.ann_id = ? AND n.node_id = ?", annId, NodeIdUtils.TONODEID(fileId))) {
                parameters.addAll(Arrays.asList(row));
            }
        } catch (SQLException sqle) {
            _logger.error(_name + ": cannot read viewer parameters: " + sqle);
        }
        return parameters;
    }

    /**
     * Only the first row is used, and having none is an SQLException naming the values searched
     * for.
     */
    private Object[] selectOne(String sql, Object... values) throws SQLException {
        List<Object[]> rows = select(sql, values);
        if (rows.isEmpty()) {
            throw new SQLException("Not found in the search database: " + Arrays.asList(values));
        }
        return rows.get(0);
    }

    private List<Object[]> select(String sql, Object... values) throws SQLException {
        List<Object[]> rows = new ArrayList<Object[]>();
        // Values bind to parameters 1, 2 and so on in order, and every row is copied into arrays
        // before the statement is closed.
        PreparedStatement ps = _searchClient.getPreparedStatement(sql);
        try {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ResultSet rs = ps.executeQuery();
            int nColumns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[nColumns];
                for (int c = 0; c < nColumns; c++) {
                    row[c] = rs.getObject(c + 1);
                }
                rows.add(row);
            }
            rs.close();
        } finally {
            ps.close();
        }
        return rows;
    }
}
