package nl.zendatix.annot.search.lib;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import nl.zendatix.annot.tools.data.AnnexFileTypes;
import nl.zendatix.annot.tools.data.CorpusStructDB;
import nl.zendatix.annot.tools.util.CountHash;
import nl.zendatix.corpusstructure.ArchiveObjectsDB;
import nl.zendatix.corpusstructure.CorpusNode;
import nl.zendatix.corpusstructure.CorpusStructureDB;
import nl.zendatix.corpusstructure.NodeIdUtils;
import nl.zendatix.corpusstructure.UnknownNodeException;

import org.apache.log4j.Logger;

/**
 *  Gathers info for each node/type combination of the tiers table.
 *  In addition keeps a list of all nodes/type combinations 
 *  (both having 0 and more than 0 tiers)
 */
public final class TierCollection extends Thread implements Serializable {
    
    private static Logger _logger = Logger.getLogger("Searchlib.TierCollection");
    /**
     * The UID is derived from a fixed field-list string, so it changes only if that string is
     * edited. The long multiplication may wrap around, which is harmless for an identifier.
     */
    private static final long serialVersionUID = 42424242L * "filter,info,nodes,types,names,participants,annotators,tiercounts,annocounts,user,topnodes".hashCode();

    private static final boolean _logThreads = false;
    private static final String _adminUser = "Special:Admin";

    /** The WHERE clause part restricting results to the accessible domain */
    private String _sqlFilterClause = null;

    /** type to info string mapping */
    private HashMap<Integer, String>  _typeInfo          = new HashMap<Integer, String>();
    
    /** type to node id list mapping */
    private HashMap<Integer, HashSet<String>> _typeNodes = new HashMap<Integer, HashSet<String>>();
    
    /** type to tier type list mapping  */
    private HashMap<Integer, CountHash<String>> _typeTypes    = new HashMap<Integer, CountHash<String>>();
    
    /** type to tier name list mapping */
    private HashMap<Integer, CountHash<String>> _typeNames    = new HashMap<Integer, CountHash<String>>();
    
    /** type to tier participants mapping */
    private HashMap<Integer, CountHash<String>> _typeParticipants = new HashMap<Integer, CountHash<String>>();
    
    /** type to tier annotators mapping */
    private HashMap<Integer, CountHash<String>> _typeAnnotators   = new HashMap<Integer, CountHash<String>>();
    
    /** type to tier counts mapping */
    private HashMap<Integer, Integer> _typeTierCounts = new HashMap<Integer, Integer>();
    
    /** type to annotation counts mapping */
    private HashMap<Integer, Integer> _typeAnnoCounts  = new HashMap<Integer, Integer>();

    /* Thread-related stuff */

    /** The id of the user to get the accessible nodes for */
    private final String _userId;

    /** The top node ids to get the tiers for */
    private final List<String> _topNodes;

    /** Temporary SearchClient to be closed when stopping the thread */
    private final transient SearchClient _searchClient;

    /** if >= 0 = busy with that file type, -1=ready, -2=stopped, -42=no thread */
    private int _fileType;
    
    /* End of thread-related stuff */

    /**
     * Constructs the tier info from the database in separate threads, one per file type.
     * 
     * @param maxThreads maximum number of threads to create
     * @param searchClient The searchclient to get dbinfo from
     * @param userId  The id of the user to get the accessible nodes for
     * @param topNodes The top nodes to fetch info for
     */
    public TierCollection(int maxThreads, SearchClient searchClient, String userId, List<String> topNodes){
        // The coordinating instance owns no client and runs no thread itself. The -42 marks it as
        // "no thread" for threadBusy().
        _searchClient = null;
        _userId = null;
        _topNodes = topNodes;
        _fileType = -42;
        
    	TierCollection threads[] = new TierCollection[maxThreads];
    	int threadTypes[] = new int[maxThreads];
    	
    	// File types are handed out from the highest index down to 0. Once i drops below 0, no
    	// type is left to start.
    	int i = AnnexFileTypes.getFileTypeCount() - 1;
    	boolean busy = true;

        userId = normalizeUserId(userId);
        _logger.debug("TierCollection: Start with " + maxThreads + " threads for user=" + userId + " topNodes=" + topNodes);

        while (busy) {
            busy = false;
            for (int j = 0; j < maxThreads; j++) {
                // A finished slot is joined and cleared only after its results were copied out
                // below. Copying leaves threadTypes[j] negative, so the copy step cannot run twice
                // for one worker.
                if (threads[j] != null && !threads[j].isAlive()) {
                    // thread is done, try to join
                    try {
                        threads[j].join();
                    } catch (InterruptedException ie) {
                        // dang: failed to join a dead thread
                        _logger.warn("Failed to join() finished thread in TierCollection, type " + threadTypes[j]);
                    }
                    threads[j] = null;
                }
                // Keep looping while any worker still works on a type or has not yet terminated.
                // Otherwise the loop could exit before a slot is joined.
                if (threads[j] != null && (threads[j].threadBusy() >= 0 || threads[j].isAlive())) {
                    busy = true;
                }
                // threadBusy() < 0 means gatherTierInfo() finished. The thread is kept alive until
                // stopThread(), so its maps are still complete when read here.
                if (threads[j] != null && threads[j].threadBusy() < 0 && threadTypes[j] >= 0) {
                    // get info, kill this thread
                    int fileType = threadTypes[j];
                    _typeInfo.put(fileType, threads[j].getInfoForType(fileType));
                    _typeNodes.put(fileType,  threads[j].getNodesForType(fileType));
                    _typeNames.put(fileType, threads[j].getTierNamesForType(fileType));
                    _typeTypes.put(fileType, threads[j].getTierTypesForType(fileType));
                    _typeParticipants.put(fileType, threads[j].getParticipantsForType(fileType));
                    _typeAnnotators.put(fileType, threads[j].getAnnotatorsForType(fileType));
                    _typeTierCounts.put(fileType, threads[j].getTierCountForType(fileType));
                    _typeAnnoCounts.put(fileType, threads[j].getAnnoCountForType(fileType));
                    // kill thread, out with the old, in with the new
                    threads[j].stopThread();
                    // Shifting the recorded type below zero marks this slot as harvested. The slot
                    // stays occupied until the thread dies and is joined in a later pass.
                    threadTypes[j] -= 1000;
                }
            }
    	    // At most one worker is started per pass, because of the break below. The 10 ms sleep
    	    // then paces start-up.
    	    for (int j = 0; j < maxThreads; j++) {
    	        if (threads[j] == null && i >= 0) {
    	            SearchClient newSearchClient = null;
    	            try {
    	                newSearchClient = searchClient.getNewSearchClient();					
    	            } catch (SQLException sqle ) {
    	                _logger.error("Cannot create all SearchClient instances for TierCollection init: " + sqle );
    	                // Setting i below zero stops further type assignment. The exception then
    	                // aborts the whole construction.
    	                i = -42;
    	                throw new RuntimeException("TierCollection: SQL problem: " + sqle );
    	            }
    	    		// Each worker gets its own SearchClient, so queries for different file types
    	    		// do not share a connection.
    	    		threads[j] = new TierCollection(newSearchClient, userId, topNodes, i);
    	            threadTypes[j] = i;
    	            threads[j].start();
    	            busy = true;
    	            i--;
    	            break;
    	        }
    	    }
    	    // Done only when no worker is running or awaiting harvest and every type has been
    	    // assigned.
    	    if (!busy && i < 0 ) {
    	        break;  // got all done.
    	    }
    	    try {
    	    	// outer loop to allow for hung threads
    	    	TierCollection.sleep(10);
    	    } catch (InterruptedException ie) {
    	        if (_logThreads) {
    		    _logger.warn("Interrupted while waiting for threads in TierCollection: "+ ie);
    	        }
    	    }
    	}

        // Workers built their own filter. The coordinator rebuilds it because getRawSQLFilter()
        // uses this instance's field.
        _sqlFilterClause = getDomainSQL(topNodes, userId);
        int globalSize = 0;
        for (i = 0; i < AnnexFileTypes.getFileTypeCount(); i++ ) {
            globalSize += getNodeCountForType(i);
        }
        // No accessible transcript in any type. Appending AND FALSE makes every later query using
        // this filter return no rows.
        if (globalSize ==	 0 ) {
        	_sqlFilterClause = "( " + _sqlFilterClause + " ) AND FALSE";
        }
        _logger.debug("getDomainSQL(" + topNodes + ") = " + _sqlFilterClause + " -- node count: " + globalSize);
    }

    /**
    * Protected constructor, collects the tier info from the database in a separate thread.
    * 
    * @param searchClient The SearchClient instance to get the tier info from
    * @param userId  The id of the user to get the accessible nodes for
    * @param topNodes The top node ids to get the tiers for
    * @param fileType The annex file type to collect tier info for
    * 
    */
    protected TierCollection(SearchClient searchClient, String userId, List<String> topNodes, int fileType) {
        _searchClient = searchClient;
        _userId = userId;
        _topNodes = topNodes;
        _fileType = fileType;
    }

    /**
    * @return -1 = done, -2 = stopped, -42 = no thread, 0.. = active thread for the returned fileType.
    */
    public int threadBusy() {
        // Read by the coordinating thread while the worker writes it. The polling loops rely on
        // eventually seeing the updated value.
        return _fileType;
    }

    /**
     * Clean up a finished thread (searchClient, _fileType).
     */
    public void stopThread() {
        // Only a worker that reported "done" (-1) is moved to "stopped" (-2). This also releases
        // the wait loop in run().
        if (_fileType == -1) {
            _fileType = -2;
        }
        if (_fileType < 0 ) {
            // Also reached for the coordinating instance (-42), whose _searchClient is null.
            _searchClient.close();
        } else {
            _logger.warn("stopThread ignored, still busy with type: " + _fileType);
        }
    }

    /**
     * Initialize and gather tier info in an own thread.
     */
    @Override
    public void run() {
        // Each worker computes its own filter from its own fields before querying.
        _sqlFilterClause = getDomainSQL(_topNodes, _userId);
        gatherTierInfo(_searchClient, _fileType);
        // -1 signals "results ready" to the coordinator, which then copies the maps and calls
        // stopThread().
        _fileType = -1;
        // The thread stays alive until stopThread() sets -2. This keeps the slot occupied until
        // harvesting is complete.
        while (_fileType == -1) {
    	    try {
    	    	// keep the results valid until stopThread() marks this thread as stopped
                TierCollection.sleep(50);
   	    } catch (InterruptedException ie) {
           if (_logThreads) { _logger.warn("Interrupted while waiting for threads in TierCollection: "+ ie); }
   	    }
        }
	}

    /**
     * Collects info for all tiers and fetches the current canonical path and node id of top paths.
     * Can not deal with annotation node ids with commas in them!
     * 
     * @param searchClient Used to query the tiers-table
     * @param userId null if not logged in, or login is in database for logged in.
     * @param topNodes the nodes (vpath) within which to collect the statistics
     */
    public TierCollection(SearchClient searchClient, String userId, List<String> topNodes){
        _searchClient = null;
        _userId = null;
        _topNodes = topNodes;
        _fileType = -42;
        userId = normalizeUserId(userId);
        // Sequential variant: the same per-type gathering as the threaded constructor, all on the
        // caller's client.
        _sqlFilterClause = getDomainSQL(topNodes, userId);
        _logger.debug("getDomainSQL(" + topNodes + ") = " + _sqlFilterClause );
        for (int fileType = 0; fileType < AnnexFileTypes.getFileTypeCount(); fileType++) {
            gatherTierInfo(searchClient, fileType);
        }
    }

    /**
     * Return a more or less generic WHERE clause, which can be adjusted with
     * one or more transcription types.
     * 
     * @return the current WHERE clause part ready to use.
     */
    public String getRawSQLFilter(List<Integer> fileTypes) {
        // A null list means no restriction on transcription type. For example, [1, 3] yields " AND
        // transcription_type IN ( 1, 3 )".
        if (fileTypes == null ) {
            return _sqlFilterClause;
        }
        if (fileTypes.size() == 1) {
            return _sqlFilterClause + " AND transcription_type = " + fileTypes.get(0);
        } else {
            StringBuilder typeFilterClause = new StringBuilder(" AND transcription_type IN ( ");
            for (int i = 0; i < fileTypes.size(); i++) {
                if (i > 0 ) {
                    typeFilterClause.append(", ");
                }
                typeFilterClause.append("").append(fileTypes.get(i));
            }
            typeFilterClause.append(" )");
            return _sqlFilterClause + typeFilterClause.toString();
        }
    }
    
    /**
     * Returns the total annotation count for the given type
     * @param type The annex filetype type
     * @return The annotation count
     */
    public int getAnnoCountForType(int type) {
        // An out-of-range type yields 0, not an error.
        if (type < 0 || type >= AnnexFileTypes.getFileTypeCount()) {
            return 0;
        }
        return _typeAnnoCounts.get(type);
    }

    /**
     *  Returns the tier occurrence count for the given type
     *  @param type The annex file type
     *  @return the current tier-occurrence count 
     */
    public int getTierCountForType(int type) {
        if (type < 0 || type >= AnnexFileTypes.getFileTypeCount()) {
            return 0;
        }
        return _typeTierCounts.get(type);
    }
  
    /**
     * Returns some common info for the given type
     * @param type
     * @return
     */
    public String getInfoForType(int type) {
        if (type < 0 || type >= AnnexFileTypes.getFileTypeCount()) {
            return null;
        }
        return _typeInfo.get(type);    
    }

    /**
     * Return the set of transcript node Ids within the given top nodes that are accessible to
     * userId and have the requested transcription type.
     * 
     * @param type The transcription type
     * @return A HashSet of transcript node Ids
     */
    public HashSet<String> getNodesForType(int type) {
        if (type < 0 || type >= AnnexFileTypes.getFileTypeCount()) {
            return null;
        }
        return _typeNodes.get(type);
    }

    /**
     * @param type the requested transcription type
     * @return the number of transcripts (unique node IDs) accessible to userId
     */
    public int getNodeCountForType(int type) {
        // A type that has no entry counts as 0 nodes. The threaded constructor sums these counts
        // to detect an empty domain.
        if (type < 0 || type >= AnnexFileTypes.getFileTypeCount() || !_typeNodes.containsKey(type)) {
            return 0;
        }
        return _typeNodes.get(type).size();
    }

    /**
     * Find all tier names (label) declared in the tiers-list within the initial nodes for the given type.
     * 
     * @param type the transcription type
     * @return A CountHash with tier name string keys and count values.
     */
    public CountHash<String> getTierNamesForType(int type) {
        if (type < 0 || type >= AnnexFileTypes.getFileTypeCount()) {
            return null;
        }
        return _typeNames.get(type);
    }
  
    /**
     * Find all tier types (class) declared in the tiers-list within the initial nodes for the given type.
     * 
     * @param type the transcription type
     * @return A CountHash with tier type string keys and count values.
     */
    public CountHash<String> getTierTypesForType(int type) {
        if (type < 0 || type >= AnnexFileTypes.getFileTypeCount()) {
            return null;
        }
        return _typeTypes.get(type);
    }
  
    /**
     * Find all participants (name) declared in the tiers-list within the initial nodes for the given type.
     * 
     * @param type the transcription type
     * @return A CountHash with participants string keys and count values.
     */
    public CountHash<String> getParticipantsForType(int type) {
        if (type < 0 || type >= AnnexFileTypes.getFileTypeCount()) {
            return null;
        }
        return _typeParticipants.get(type);
    }
    
    /**
     * Find all annotators (name) declared in the tiers-list within the initial nodes for the given type.
     * 
     * @param type the transcription type
     * @return A CountHash with annotators string keys and count values.
     */
    public CountHash<String> getAnnotatorsForType(int type) {
        if (type < 0 || type >= AnnexFileTypes.getFileTypeCount()) {
            return null;
        }
        return _typeAnnotators.get(type);
    }

    /**
     * Construct a part of an SQL where clause to filter tiers and annotations by the
     * right canonical vpath so to restrict the result to the right branch(es) of the
     * corpus tree. Only nodes accessible to the current user are considered.
     * 
     * @param topNodes a List of top node IDs. May contain nodes that are not accessible to userId.
     * @param userId the user ID. Only tiers accessible to this user are considered.
     * @return String
     */
    protected static String getDomainSQL(List<String> topNodes, String userId) {
        StringBuilder sqlnodes = new StringBuilder();
        StringBuilder sqlpaths = new StringBuilder();

        String aclFilter = "";

        // null user is also everybody
        if (userId == null || "anonymous".equals(userId) ||
            userId.trim().length() == 0 ||
            userId.equals("everybody") ) {
            aclFilter = " AND free_for_all = TRUE";
            userId = "everybody";
        }

        // A ACL access check is only possible when all acl information is available
        CorpusStructureDB csdb = CorpusStructDB.getCorpusStructureDB();
        ArchiveObjectsDB  aodb = CorpusStructDB.getArchiveObjectsDB();
        // "anyAuthenticatedUser" sees data that is free for all or free for all logged-in users,
        // but no group grants.
        if (userId.equals("anyAuthenticatedUser")) {
            aclFilter = " AND ( free_for_all = TRUE OR free_all_users = TRUE )" ;
        } else if (!userId.equals("everybody") && !userId.equals(_adminUser)) {
            // The user id is pasted into the SQL text. Restricting it to these characters keeps
            // quotes out of the literal.
            if (!userId.matches("^[A-Za-z0-9_.@ -]+$")) {
                throw new RuntimeException("Invalid user ID rejected for SQL: '" + userId + "'");
            }
            aclFilter = " AND ( free_for_all = TRUE OR free_all_users = TRUE OR group_id IN ( SELECT group_id FROM search.users WHERE user_id = '" + userId + "' ) )" ;
        }

        String nodeId;
        for (int i = 0; i < topNodes.size(); i++) {
            nodeId = topNodes.get(i);	
            // Node ids are also quoted into the SQL. This character set contains no quote or
            // space.
            if (nodeId != null && nodeId.matches("^[A-Za-z0-9#_.-]+$") && NodeIdUtils.isNodeId(nodeId)) {
                // Without the corpus databases, access cannot be checked per node. Each top node
                // then matches both by vpath substring and by node id, and the ACL is applied
                // later in the SQL.
                if (csdb == null || aodb == null) {
                    // no can do
                    if (sqlpaths.length() > 0 ) {
                        sqlpaths.append(" OR ");
                    }
                    sqlpaths.append(" vpath LIKE '%/");
                    sqlpaths.append(nodeId);
                    sqlpaths.append("%'");
                    // all top nodes are added to the node_id list as well
                    if (sqlnodes.length() == 0) {
                        sqlnodes.append("node_id IN ( ");
                    } else {
                        sqlnodes.append(", " );
                    }
                    sqlnodes.append('\'').append(nodeId).append('\'');

                } else {
                    // Implicitly excludes unknown ids
                    int nodeType = -1;
                    CorpusNode cn = null;
                    boolean hasAccess = false;
                    try {
                        cn = csdb.getCorpusNode(nodeId);
                        nodeType = cn.getNodeType();
                        // The admin user skips the per-node read-access check.
                        hasAccess = userId.equals(_adminUser) || aodb.hasReadAccess(nodeId, userId);
                    } catch (UnknownNodeException une) {
                        _logger.warn("Skipped unlinked top node: " + nodeId);
                        continue;
                    } catch (RuntimeException re) {
                        _logger.warn("Skipped top node with invalid id: " + nodeId);
                        continue;
                    }
                    if (!hasAccess) {
                        _logger.debug("Skipped non-accessible top node for user: " + userId + ", node id: " + nodeId);
                        continue;
                    } else {
                        String cvPath = cn.getCanonicalVPath();
                        // The canonical path goes into SQL too, so it is limited to characters
                        // without quotes.
                        if (cvPath == null || !cvPath.matches("^[A-Za-z0-9#_./-]*$")) {
                            _logger.warn("Skipped node with syntactically invalid canonical tree path: '" + nodeId + "' has path: " + cvPath );
                            continue;
                        }
                        // Node types 8, 1 and 2 are handled differently. Type 8 is matched by node
                        // id, type 1 by exact vpath, and type 2 by a vpath range. Any other type
                        // is ignored.
                        if (nodeType == 8) {
                            if (sqlnodes.length() == 0) {
                                sqlnodes.append("node_id IN ( ");
                            } else {
                                sqlnodes.append(", " );
                            }
                            sqlnodes.append('\'').append(nodeId).append('\'');
                        } else if (nodeType == 1) {
                            if (sqlpaths.length() > 0) {
                                sqlpaths.append(" OR ");
                            }
                            sqlpaths.append("vpath = '");
                            sqlpaths.append(cvPath);
                            sqlpaths.append('/').append(nodeId);
                            sqlpaths.append('\'');
                        } else if (nodeType == 2) {
                            if (sqlpaths.length() > 0) {
                                sqlpaths.append(" OR ");
                            }
                            // Range covering the node's own path and everything under it that
                            // sorts before ".../ZZZ". For example, path "/a" and node "n1" give
                            // BETWEEN '/a/n1' AND '/a/n1/ZZZ'.
                            sqlpaths.append("vpath BETWEEN '");
                            sqlpaths.append(cvPath);
                            sqlpaths.append('/').append(nodeId);
                            sqlpaths.append("' AND '");
                            sqlpaths.append(cvPath);
                            sqlpaths.append('/').append(nodeId);
                            sqlpaths.append("/ZZZ'");
                        } else {
                            _logger.warn("Ignored type " + nodeType + " element in top node list: " + nodeId );
                        }
                    }
                }
            } else {
                _logger.warn("Skipped node ID with bad syntax: " + nodeId);
                continue;
            }
        }
        // Path conditions always go through search.vpaths with the ACL filter appended.
        String pathPart = null;
        if (sqlpaths.length() > 0) {
            pathPart = "node_id IN ( SELECT node_id FROM search.vpaths WHERE " + sqlpaths.toString() + aclFilter + " )";
            // and shortcut when there is no nodes list
            if (sqlnodes.length() ==  0) {
            	return pathPart;
            }
        } else if (sqlnodes.length() ==  0) {
             // this is effectively non-existent topnode(s), or non-accessible topnode(s), or topnode(s) with bad syntax
            return "FALSE";
        }
        // Closes the "node_id IN (" list opened while collecting node ids.
        sqlnodes.append(" ) ");  // continue shared postfix
        
        // shortcut for situations without ACL control:
        if ((csdb != null && aodb != null) || "".equals(aclFilter)) {
            if (pathPart != null) {
                return "( " + sqlnodes.toString() + " OR " + pathPart + " )";
            }
            return sqlnodes.toString();
        }

        // Fallback without the databases: node ids are re-selected through search.vpaths so the
        // ACL filter applies to them too.
        return "( node_id IN ( SELECT node_id FROM search.vpaths WHERE " + sqlnodes.toString() + aclFilter + " )" + (pathPart != null ? " OR " + pathPart : "") + " )";
    }
    
    /**
     * Retrieve number of tiers and other info for the given annex transcript type
     * within the initial nodes. Stores the info in the instance fields.
     * 
     * @param fileType The global Annex Constant value
     */
    protected void gatherTierInfo(SearchClient searchClient, int fileType) {
        HashSet<String> oneTypeNodes = new HashSet<String>();
        CountHash<String> tierNames = new CountHash<String>();
        CountHash<String> tierTypes = new CountHash<String>();
        CountHash<String> participants = new CountHash<String>();
        CountHash<String> annotators = new CountHash<String>();

        String nodeId, tierName, tierType, participant, annotator;
        int sumAnnotations = 0;
        ResultSet rs = null;
        int nTiers = 0;
        try 
        {
            // The fileType is an int and the filter was built from character-checked parts, so the
            // statement is concatenated rather than parameterised.
            PreparedStatement ps = searchClient.getPreparedStatement("SELECT node_id, tier_name, tier_type, participant, annotator, n_annotations FROM search.tiers WHERE transcription_type = " + fileType + " AND " + _sqlFilterClause);

            // A max-rows value of 0 means unlimited; then 1000 rows are fetched at a time.
            // Otherwise the fetch size stays below the limit, for example 500 gives 499.
            if (ps.getMaxRows() == 0 || ps.getMaxRows() > 1000) {
                ps.setFetchSize(1000);
            } else {
                ps.setFetchSize(ps.getMaxRows() - 1);
            }

            rs = ps.executeQuery();
            while (rs.next()) {
                nodeId = rs.getString(1);
                if (!oneTypeNodes.contains(nodeId)) {
                    oneTypeNodes.add(nodeId);
                }
                tierName = rs.getString(2);
                if (tierName != null && tierName.length() > 0) {
                    tierNames.put(tierName, 1);
                }
                tierType = rs.getString(3);
                if (tierType != null && tierType.length() > 0) {
                    tierTypes.put(tierType, 1);
                }
                participant = rs.getString(4);
                if (participant != null && participant.length() > 0) {
                    participants.put(participant, 1);
                }
                annotator = rs.getString(5);
                if (annotator != null && annotator.length() > 0) {
                    annotators.put(annotator, 1);
                }
                // Each row is one tier. The annotation counts of all tiers of this type are
                // summed.
                sumAnnotations += rs.getInt(6);
                nTiers++;
            }
            rs.close();
            rs = null;
            ps.close();
        } catch (RuntimeException re) {
            _logger.error("TierCollection: RuntimeException: " + re, re);
        } catch (SQLException sqle) {
            _logger.error("TierCollection: SQLException: " + sqle, sqle);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException sqle) {
                    ;   
                }
            }
        }
        int nNames = tierNames.size();
        int nTypes = tierTypes.size();
        int nParticipants = participants.size();
        int nAnnotators = annotators.size();
        _typeTierCounts.put(fileType, nTiers);
        _typeAnnoCounts.put(fileType, sumAnnotations);
		// The summary text is built before the oversized lists are cleared. The text therefore
		// still reports the full distinct counts.
		if (sumAnnotations + nNames + nTypes + nParticipants + nAnnotators > 0) {
			_typeInfo.put(fileType, "" + oneTypeNodes.size() + " nodes, " + sumAnnotations + " annotations, " + nParticipants + " participants, " + nNames + " tier names, " + nTypes + " tier types, " + nAnnotators + " tier annotators");
		} else {
	        _typeInfo.put(fileType, "No data!");
		}
		// Lists that are too long to be useful are emptied. The caps are 400 names, 400 types, 200
		// participants and 100 annotators. The map entries themselves remain.
		if (nNames > 400) { tierNames.clear(); }
		if (nTypes > 400) { tierTypes.clear(); }
		if (nParticipants > 200) { participants.clear(); }
		if (nAnnotators > 100) { annotators.clear(); }
        _typeNodes.put(fileType, oneTypeNodes);
        _typeNames.put(fileType, tierNames );
        _typeTypes.put(fileType, tierTypes );
        _typeParticipants.put(fileType, participants );
        _typeAnnotators.put(fileType, annotators );
    }  // end of gatherTierInfo()
   
    private static String normalizeUserId(String userId) {
        // Same anonymous rules as getDomainSQL(), so both agree on who "everybody" is.
        if ( userId == null || userId.trim().length() == 0 || "anonymous".equals(userId) || userId.equals("everybody")) {
            return "everybody";
        }
        if (userId.equals(_adminUser)) {
            return userId;
        }
        return userId;
    }
} // end of class TierCollection
