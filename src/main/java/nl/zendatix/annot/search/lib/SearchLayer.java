/*
 * Holds one layer of a search query: an ordered list of patterns with their mode parts, NOT flags,
 * compiled regular expressions and constraints, plus per-pattern hit arrays indexed by hit number.
 * addPattern appends to every per-pattern list together, so index i means the same pattern in each
 * list, and an empty pattern gets null placeholders. The hit setters reach ensureCapacity, which
 * locks the pattern list and doubles all hit arrays together, so every pattern must be added
 * before any hit is stored. Getters return -1 for slots that do not exist.
 */
package nl.zendatix.annot.search.lib;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Contains all properties of a search layer.
 */
public class SearchLayer {

	private static Logger _logger = Logger.getLogger("Searchlib.SearchLayer");
	
	/** Allow each search layer to contain this many hits without growing the lists */
	private static final int INITIAL_HIT_LIST_SIZE = 4096;
	
	/**
	 * Current length shared by every non-null hit array; only ensureCapacity changes it, and only
	 * by doubling.
	 */
	private int _hitListSize = INITIAL_HIT_LIST_SIZE;
	/**
	 * Set by the first ensureCapacity call; after that addPattern throws.
	 */
	private boolean _patternsLocked = false;
	/**
	 * Once set, any later growth above the size threshold is refused at once, without checking the
	 * heap again.
	 */
	private boolean _memoryExhausted = false;
	
	/** if true, the free heap is not checked before growing the hit lists */
	private static final boolean AGGRESSIVE_HEAP_USAGE = false; 
	/** Limits heap growth to this fraction of free memory. */
	private static final double MAX_HEAP_LOAD_RATIO = 1.0 / 8; // 0.125 
	/**
	 * Subtracted from the free heap before MAX_HEAP_LOAD_RATIO is applied.
	 */
	static private final long RESERVED_HEAP_SIZE = 256L * 1024 * 1024; // 256MB
	
	/**
	 * Stays true until a pattern that is non-empty after NOT stripping is added.
	 */
	private boolean isEmpty = true;
	
	public SearchLayer() {	
		patterns = new ArrayList<String>();
		patternsNOTMode = new ArrayList<Boolean>();
		regExpPatterns = new ArrayList<Pattern>();
		modes = new ArrayList<String[]>();
		innerConstraints = new ArrayList<String>();
		outerConstraints = new ArrayList<String>();
		tierConstraints = new ArrayList<String>();
		hitAnnIdsForPattern = new ArrayList<int[]>();
		hitNumbersForPattern = new ArrayList<short[]>();
		hitTierIdsForPattern = new ArrayList<int[]>();
		tierIdsInLayerDomain = "";
	}
	
	private ArrayList<String> patterns; 
	/**
	 * True when the pattern was wrapped in an odd number of NOT( ) layers.
	 */
	private ArrayList<Boolean> patternsNOTMode;
	/**
	 * Holds null for empty patterns and for patterns whose mode is not regular expression.
	 */
	private ArrayList<Pattern> regExpPatterns;
	
	private ArrayList<String[]> modes; // string array with target, case and match mode
	private ArrayList<String> innerConstraints;
	private ArrayList<String> outerConstraints;
	private ArrayList<String> tierConstraints;

	// hit lists: one array per pattern, indexed by hit number within the layer.
	private ArrayList<int[]> hitAnnIdsForPattern; // hit annotation IDs
	private ArrayList<short[]> hitNumbersForPattern; // hit number within annotation
	/**
	 * Created lazily by setHitFileId, so it stays null while only -1 file indexes have been given.
	 */
	private int[] hitFileIds; // file index of each hit
	
	private String tierIdsInLayerDomain;
	private ArrayList<int[]> hitTierIdsForPattern; // tiers that contribute to a hit

	
	/** Search layers get patterns added here one by one. */
	public synchronized void addPattern(String pattern, String mode, String innerConstraint, String outerConstraint) {
		
		// Hit arrays are sized and grown together, so adding a pattern after the first capacity
		// check would leave it misaligned.
		if (_patternsLocked) {
			throw new IllegalStateException("Attempt to extend query while search is already in progress!");
		}
		
		boolean notMode = false;
		// Each NOT( ) wrapper toggles the flag; e.g. "NOT(NOT(x))" is stored as "x" with notMode
		// false.
		while (isNOTPattern(pattern)) {
			notMode = !notMode;
			pattern = stripNOTPattern(pattern);
		}
		patterns.add(pattern); 
		patternsNOTMode.add(notMode);
		if (pattern.length()>0) {
			isEmpty = false;
			// The mode must split into at least three parts: target, case and match mode; the
			// values compared below start with a space.
			String[] queryModes = mode.split("xxxMODE_SPLITTERxxx");
			modes.add(queryModes);
			if (queryModes[2].equals(" regular expression")) {
				try {
					if (queryModes[1].equals(" case sensitive")) {
						regExpPatterns.add(Pattern.compile(pattern, Pattern.UNICODE_CHARACTER_CLASS));					
					} else {
						regExpPatterns.add(Pattern.compile(pattern, Pattern.UNICODE_CHARACTER_CLASS | Pattern.CASE_INSENSITIVE));					
					}
				} catch (RuntimeException re) {
					if (_logger.isLoggable(Level.WARNING)) {
						_logger.log(Level.WARNING, "Invalid regular expression in addPattern: '" + pattern + "' Error: " + re);
					}				
					// A regex that fails to compile is replaced by this literal text compiled
					// without flags, while the stored pattern keeps the original text.
					pattern = "INVALID REGULAR EXPRESSION";
					regExpPatterns.add(Pattern.compile(pattern)); // no flags
				}
			} else {
				regExpPatterns.add(null);
			}
			hitAnnIdsForPattern.add(new int[_hitListSize]);
			hitNumbersForPattern.add(new short[_hitListSize]);
			hitTierIdsForPattern.add(new int[_hitListSize]);
			
		} else {
			// keep all per-pattern lists aligned by adding null placeholders
			modes.add(null);
			regExpPatterns.add(null);
			hitAnnIdsForPattern.add(null);
			hitNumbersForPattern.add(null);
			hitTierIdsForPattern.add(null);
		}
		// Constraints are appended for empty patterns too, keeping them aligned with the other
		// lists.
		innerConstraints.add(innerConstraint);
		outerConstraints.add(outerConstraint);
	} // addPattern()

	
	public void addTierConstraint(String constraint) {
		tierConstraints.add(constraint);
	}


	public int getNumberOfPatterns() {
		return patterns.size();
	}
	public String getPattern(int i) {
		return patterns.get(i);
	}
	public boolean getPatternNOTMode(int i) {
		return patternsNOTMode.get(i);
	}
	public Pattern getRegExpPattern(int i) {	
		return regExpPatterns.get(i)	;
	}
	public String[] getMode(int i) {
		return modes.get(i);
	}
	public String getInnerConstraint(int i) {
		return innerConstraints.get(i);
	}
	public ArrayList<String> getTierConstraints() {
		return tierConstraints;
	}
	public void setTierIdsInLayerDomain(String tierIds) {
		this.tierIdsInLayerDomain = tierIds;
	}
	public String getTierIdsInLayerDomain() {
		return tierIdsInLayerDomain;
	}
	public String getOuterConstraint(int i) {
		return outerConstraints.get(i);
	}	
	/**
	 * Returns -1 for an empty pattern or an index past the array; a slot inside the array that was
	 * never written reads 0.
	 */
	public int getHitAnnIdForPattern(int patternIndex, int hitIndex) {
		if (hitAnnIdsForPattern.get(patternIndex) == null
		|| hitIndex>=hitAnnIdsForPattern.get(patternIndex).length) {
			return -1;
		} else {
			return hitAnnIdsForPattern.get(patternIndex)[hitIndex];
		}
	}
	/**
	 * The write is dropped when the pattern is empty or when ensureCapacity refuses to grow.
	 */
	public void setHitAnnIdForPattern(int patternIndex, int hitIndex, int annID) {
		if (hitAnnIdsForPattern.get(patternIndex) != null &&
			ensureCapacity(hitIndex+1)) {
			hitAnnIdsForPattern.get(patternIndex)[hitIndex] = annID;
		}
	}
	
	public void setHitNumberForPattern(int patternIndex, int hitIndex, int hitNumber) {
		// Hit numbers are stored as short, so only 1..32767 fit; 0 and negatives are rejected too.
		if (hitNumber>Short.MAX_VALUE || hitNumber <= 0) {
			throw new IllegalArgumentException(
				"setHitNumberForPattern(patternIndex=" +patternIndex+", hitIndex=" + hitIndex+", hitNumber=" + hitNumber+
				") only allows hitNumbers 1..32767"
			);
		}
		// If growth is refused the hit number is dropped.
		if (ensureCapacity(hitIndex+1)) {
			hitNumbersForPattern.get(patternIndex)[hitIndex] = (short)hitNumber;
		}
	}
	public int getHitNumberForPattern(int patternIndex, int hitIndex) {
		if (hitNumbersForPattern.get(patternIndex) == null
		|| hitIndex>=hitNumbersForPattern.get(patternIndex).length) {
			return -1;
		} else {
			return hitNumbersForPattern.get(patternIndex)[hitIndex];
		}
	}
	public void setHitFileId(int hitIndex, int fileIndex) {
		if (hitFileIds == null) {
			// With no array yet, -1 needs no storage because getHitFileId already returns -1 when
			// the array is missing.
			if (fileIndex==-1) {
				return;
			} else {
				// Created at the current _hitListSize so it lines up with the per-pattern arrays.
				hitFileIds = new int[_hitListSize];				
			}
		}
		if (hitFileIds != null && ensureCapacity(hitIndex+1)) {
			hitFileIds[hitIndex] = fileIndex;
		}
	}
	public int getHitFileId(int hitIndex) {
		if (hitFileIds == null || hitIndex>=hitFileIds.length) {
			return -1;
		} else {
			return hitFileIds[hitIndex];
		}
	}
	public int getHitTierIdForPattern(int patternIndex, int hitIndex) {
		if (hitTierIdsForPattern.get(patternIndex) == null
		|| hitIndex>=hitTierIdsForPattern.get(patternIndex).length) {
			return -1;
		} else {
			return hitTierIdsForPattern.get(patternIndex)[hitIndex];
		}
	}
	public void setHitTierIdForPattern(int patternIndex, int hitIndex, int tierID) {
		if (hitTierIdsForPattern.get(patternIndex) != null &&
			ensureCapacity(hitIndex+1)) {
			hitTierIdsForPattern.get(patternIndex)[hitIndex] = tierID;
		}
	}
	
	/** Finds the pattern at which the loop over hits for all patterns of the current layer must start. */
	public int getIndexOfFirstNonEmptyPattern() {
		// An index of -1 means every pattern in the layer is empty.
		for (int i = 0; i < patterns.size(); i++) {
			if (patterns.get(i).length() > 0) {
				return i;
			}
		}
		return -1;
	}
	
	public boolean isEmpty() {		
		return isEmpty;
	}
	

	public static boolean isNOTPattern(String pattern) {
		// Both checks use the trimmed text; e.g. " NOT(a) " counts as a NOT pattern.
		return pattern.trim().startsWith("NOT(") && pattern.trim().endsWith(")");
	}
	
	public static String stripNOTPattern(String pattern) {
		if (!isNOTPattern(pattern)) {
			return pattern;
		}
		String trimmed = pattern.trim();
		// Index 4 skips "NOT(" and the end drops ")"; e.g. "NOT( a )" gives "a".
		return trimmed.substring(4, trimmed.length()-1).trim();
	}

    public String display() {    	
    	StringBuilder dump = new StringBuilder();
		dump.append("\tPatterns and inner constraints: ");
		if (isEmpty()) {
			dump.append("[EMPTY LAYER]");
		} else {
			dump.append("First non-empty pattern: ").append(getIndexOfFirstNonEmptyPattern()); 
		}
		dump.append("\r\n");
		
		for (int j = 0; j < getNumberOfPatterns(); j++) {
			// Empty patterns have null modes, so they are printed as [EMPTY] before getMode is
			// read.
			if (patterns.get(j).length()>0) {
				final String 
					mtarget = getMode(j)[0],
					mcase = getMode(j)[1],
					mmatch = getMode(j)[2];			    				    		    
				boolean not = getPatternNOTMode(j);
				dump.append("\t\t#").append(j).append(" |");
				dump.append(not ? " [NOT] " : "" ).append(patterns.get(j)).append("| as ");
				dump.append(mtarget).append(" ")
					.append(mcase).append(" ")
					.append(mmatch);
					    				
				dump.append("\r\n");						    				    						    				    		    
				dump.append("\t\t\tinner: ").append(getInnerConstraint(j)).append("\r\n");
				dump.append("\t\t\touter: ").append(getOuterConstraint(j)).append("\r\n");					    					    			
			} else {
				dump.append("\t\t#").append(j).append(" |[EMPTY]|").append("\r\n");
			}
		} // for all patterns within layer
		final ArrayList<String> tc = getTierConstraints();
		if (tc.size() > 0) {
			dump.append("\tTier constraints: ").append("\r\n");
		}
		for (String constraint : tc) {
			dump.append("\t\t").append(constraint).append("\r\n");
		}
		dump.append("\tTierIdsInLayerDomain: ").append(getTierIdsInLayerDomain()).append("\r\n");	

		return dump.toString();
    }
    

	/**
	 * Synchronized with addPattern, so the lock flag and growth cannot interleave with adding a
	 * pattern.
	 */
	private synchronized boolean ensureCapacity (int size) {
		
		// The lock is set on every call, even when no growth is needed.
		_patternsLocked = true;
		if (size <= _hitListSize) {
			return true;			
		}
		// grow by doubling until the requested size fits
		int largerSize = _hitListSize;
		// E.g. with 4096 slots, a request for 5000 gives 8192 and a request for 10000 gives 16384.
		while(largerSize < size) {
			largerSize *= 2;
		}
		
		// The heap check only applies when growing beyond 1048576 items.
		if (!AGGRESSIVE_HEAP_USAGE && largerSize > 1048576) {
			if (_memoryExhausted) {
				return false;
			}
			// check ballpark size of List expansion.
			int factor = 
				4* hitAnnIdsForPattern.size() // int
				+ 2* hitNumbersForPattern.size() // short
				+ 2 // hitFileIds
			;
			// The product is taken in long, so that it cannot overflow; e.g. factor 14 and
			// 2097152 entries give 29360128 bytes.
			long needed = (long) factor * largerSize;
			long freeMemory = Runtime.getRuntime().freeMemory();
			if (_logger.isLoggable(Level.FINE)) {
				_logger.log(Level.FINE, "Free heap: "
					+freeMemory + " bytes, desired list size: "
					+needed + " bytes for "
					+largerSize + " items, reserved: "
					+RESERVED_HEAP_SIZE + " bytes, fraction: "
					+MAX_HEAP_LOAD_RATIO + " Proceed: "
					+ (needed <= MAX_HEAP_LOAD_RATIO * (freeMemory-RESERVED_HEAP_SIZE))
				);
			}
			// E.g. with 512MB free, the limit is 0.125 × 256MB = 33554432 bytes, so 29360128
			// needed proceeds; with less than 256MB free the right side is negative and growth is
			// always refused.
			if (needed > MAX_HEAP_LOAD_RATIO * (freeMemory-RESERVED_HEAP_SIZE)) {
				if (_logger.isLoggable(Level.WARNING)) {
					_logger.log(Level.WARNING, "NOT growing hit list, size stays "+_hitListSize+" items. Not enough heap free.");					
				}
				// This makes the refusal sticky for all later requests above the threshold.
				_memoryExhausted = true;
				return false;
			}
		}
		if (largerSize>666666 && _logger.isLoggable(Level.FINE)) {
			_logger.log(Level.FINE, "Growing hit list to new size: "+largerSize+" Requested: "+size);
		}
		int[] newArray;
		// Each array is copied into the front of its larger replacement; new slots start at 0.
		if (hitFileIds != null) { // only when applicable
			newArray = new int[largerSize];
			System.arraycopy(hitFileIds, 0, newArray, 0, hitFileIds.length); 
			hitFileIds = newArray;
		}
		for (int i = 0; i < hitAnnIdsForPattern.size(); i++) {
			if (hitAnnIdsForPattern.get(i) != null) { // only when applicable
				newArray = new int[largerSize];
				System.arraycopy(hitAnnIdsForPattern.get(i), 0, newArray, 0, hitAnnIdsForPattern.get(i).length); 
				hitAnnIdsForPattern.set(i, newArray);
			}
		}
		for (int i = 0; i < hitTierIdsForPattern.size(); i++) {
			if (hitTierIdsForPattern.get(i) != null) { // only when applicable
				newArray = new int[largerSize];
				System.arraycopy(hitTierIdsForPattern.get(i), 0, newArray, 0, hitTierIdsForPattern.get(i).length); 
				hitTierIdsForPattern.set(i, newArray);
			}
		}
		short[] newShortArray;
		for (int i = 0; i < hitNumbersForPattern.size(); i++) {
			if (hitNumbersForPattern.get(i) != null) { // only when applicable
				newShortArray = new short[largerSize];
				System.arraycopy(hitNumbersForPattern.get(i), 0, newShortArray, 0, hitNumbersForPattern.get(i).length); 
				hitNumbersForPattern.set(i, newShortArray);
			}
		}			
		// Updated only after all arrays are replaced, so every non-null hit array has this length.
		_hitListSize = largerSize;
		return true;
	}
	
}
