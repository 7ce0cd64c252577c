/*
 * Finds connected road links and enumerates link paths over a road network. Instance searches
 * share the preLinks stack and the visitedLinks set: each depth-first call pushes its link onto
 * both, records a RoadChain built from the stack when it reaches a leaf, and pops both before
 * returning. One instance should therefore run one search at a time, and reset clears anything
 * left over. A registered SearchFilter decides which links, nodes, paths and chains are kept, and
 * breadth-first search does nothing without one. The static helpers turn each link's direction
 * code and its start and end nodes into the sets of links leaving or entering a node or link, and
 * the searches build on them.
 */
package com.qualatra.navicop.common.graph;

import com.qualatra.navicop.common.mapcontext.IElement;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.LinkedList;

/**
 * className: PathSearcher <br>
 * Description: 路径查找类 <br>
 */
public class PathSearcher {
	
	//过滤器
	private SearchFilter filter = null;
	
	/*
	 * 遍历过程中路径中已通过的link集合
	 */
	private LinkedList<RdLinkElement> preLinks = new LinkedList<RdLinkElement>();
	
	/*
	 * 遍历过程中已被访问的link集合
	 */
	private ObjectOpenHashSet<RdLinkElement> visitedLinks = new ObjectOpenHashSet<RdLinkElement>();
	
	/**
	 * 默认构造函数
	 */
	public PathSearcher() {
	}

	/**
	 * 带路径过滤器的构造函数
	 * @param filter
	 */
	public PathSearcher(SearchFilter filter){
		this.filter = filter;
	}
	
	/**
	 * 注册过滤器接口函数
	 * @param filter
	 */
	public void registerFilter(SearchFilter filter){
		// Replacing the filter changes only what later searches keep; preLinks and visitedLinks
		// are not touched here.
		this.filter = filter;
	}
	
	/**
	 * 注销过滤器接口函数
	 */
	public void unRegisterFilter(){
		this.filter = null;
	}
	
	/**
	 * 重置函数
	 */
	public void reset(){
		// A search that returns normally leaves both collections as it found them, so this is for
		// starting over after a search ended early, such as through an exception thrown by a
		// filter.
		preLinks.clear();
		visitedLinks.clear();		
	}
	
	/**
	 * breadthFirstSearch宽度优先搜索接口<br>
	 * 搜索函数，从起始元素集出发，宽度优先搜索所有与该集合相连通的所有元素，过滤规则由<br>
	 * 过滤器提供<br>
	 * @param graySet 起始元素集合
	 * @param resultSet 存放所有相连元素的结果集 
	 */
	public <T extends IElement> void  breadthFirstSearch(ObjectOpenHashSet<T> graySet, ObjectOpenHashSet<T> resultSet){
		// These checks run before anything is added, so a null or empty start set or a missing
		// filter leaves resultSet unchanged; resultSet itself must not be null.
		if (graySet == null || graySet.size() == 0 || filter == null)
			return;
		
		ObjectOpenHashSet<T> graySetTmp = null;
		ObjectOpenHashSet<T> grayTmp1 = null;
		ObjectOpenHashSet<T> grayTmp2 = null;
		ObjectIterator<T> grayTmpIter = null;
		T grayTmp = null;

		// resultSet doubles as the visited set: the start elements go in first so the neighbour
		// step below drops them.
		resultSet.addAll(graySet);
		//拓扑扩展
		graySetTmp = filter.getAjointSet(graySet);
		// getAjointSet returns the elements adjacent to the whole frontier at once; a null result
		// ends the search with only this layer collected.
		if ( graySetTmp == null)
			return;
		
		grayTmp1 = new ObjectOpenHashSet<T>();

		grayTmpIter = graySetTmp.iterator();
		// Keeps only neighbours not yet collected, so each layer holds new elements and the
		// recursion stops once none appear. Example: collected {a}, neighbours {a, b} gives the
		// candidate layer {b} before filtering.
		while ( grayTmpIter.hasNext() ) {
			grayTmp = grayTmpIter.next();

			if ( ! resultSet.contains(grayTmp) ) {
				grayTmp1.add(grayTmp);
			}

		}
		
		if ( grayTmp1 == null || grayTmp1.size() == 0 ) {
			return;
		}
		
		//过滤处理
		grayTmp2 = new ObjectOpenHashSet<T>();
		// outSetFilter receives the collected set and the new layer, and its returned set, not
		// grayTmp1, becomes the next frontier.
		if (filter !=null)
			grayTmp2 = filter.outSetFilter(resultSet, grayTmp1);
		
		//递归调用扩展
		if ( grayTmp2 == null || grayTmp2.size() == 0 ) {
			return ;
		}
				
		// Each call handles one layer and adds it to resultSet on entry, so the call depth grows
		// with the number of layers reached from the start set.
		breadthFirstSearch(grayTmp2, resultSet);
		
		return ;
	}
	
	/**
	 * deepthFirstSearch深度优先搜索接口<br>
	 * 从startLink/node出发点出发,沿startLink的顺方向深度优先（即DFS方法）
	 * 遍历所有符合条件的路径，返回到chainList中，过滤条件由过滤器决定<br>
	 * @param startLink 起始Link
	 * @param node startLink 上的某个Node点，可为null
	 * @param chainList 检索到的满足条件的路径
	 */
	public void  deepthFirstSearch(RdLinkElement startLink, RdNodeElement node,
										ObjectArrayList<RoadChain> chainList){
		// A start link the filter rejects yields no chain and leaves preLinks and visitedLinks
		// unchanged.
		if (startLink == null || (filter != null && !filter.isValidLink(startLink)) ){
			return;
		}

		ObjectOpenHashSet<RdLinkElement> outLinks = null;		
		// node is the end of startLink the search leaves from; with null, exits at whichever ends
		// the link's direction code allows are taken.
		if ( node == null){ //取顺方向的outlinks
			outLinks = getLinkOfExitLinks(startLink);
		}else{
			outLinks = getLinkOfExitLinks(startLink, node);
		}
		
		// Pushed after the exits are computed but before OutLinkFilter runs, so the filter sees
		// the path including startLink; every return below must pop it again.
		preLinks.add(startLink);
		visitedLinks.add(startLink);
		
		//过滤出符合条件的outlinks
		if (filter != null){
			outLinks = filter.OutLinkFilter(preLinks, outLinks);
		}
		
		boolean bStop = false;
		ObjectIterator<RdLinkElement> iter = null;
		RdLinkElement outLinktmp = null;
		//检测与当前路径是否自相交
		if (outLinks != null){
			iter = outLinks.iterator();
			while ( iter.hasNext() ) {
				outLinktmp = iter.next();
				// Any candidate already on the current path ends this branch as a leaf, even when
				// other candidates are new, which keeps paths from looping.
				if ( visitedLinks.contains( outLinktmp ) ) {
					bStop = true;
					break;
				}
				
				//检测是否有效的link,无效的，则滤掉
				if ( filter != null && !filter.isValidLink( outLinktmp) ) {
				    // Removing through the iterator drops rejected links without breaking the
				    // iteration; a set emptied this way also makes the current link a leaf.
				    iter.remove();
				}
			}	
		}
				
		// At a leaf the RoadChain constructor copies preLinks, so the pops that follow do not
		// change chains already stored.
		if (bStop || outLinks == null || outLinks.size() == 0){
			//叶子点，输出路径
			RoadChain chain = new RoadChain(preLinks);		
			if ( filter == null ){
				chainList.add(chain);
			}			
			else if( filter.isValidChain(chain) ){//判断该路径是否为合法路径
				chainList.add(chain);
			}

			// Undoes the push above; without it the caller's sibling branches would still see this
			// link on their path.
			preLinks.removeLast();//删除末尾的link
			visitedLinks.remove(startLink);
			
			return;
		}//叶子点，输出路径 -end
		
		iter = outLinks.iterator();
		RdLinkElement nextLink = null;
		while ( iter.hasNext() ) {
			nextLink = iter.next();
			
			// isValidPath prunes a single branch; if every branch is pruned, nothing is recorded
			// for this prefix, because it is not treated as a leaf.
			if(filter != null && !filter.isValidPath( preLinks , nextLink)){
				continue;
			}

			// Picks the end of nextLink away from startLink. If nextLink's start node is neither
			// end of startLink, the shared node is its end node, so the walk continues from its
			// start node, and the other way round. Example: startLink n1–n2 and nextLink n3→n2
			// gives node n3.
			if (!nextLink.getStartNode().equals(startLink.getStartNode())
					&& !nextLink.getStartNode().equals(startLink.getEndNode())){
				deepthFirstSearch(nextLink, nextLink.getStartNode(), chainList);
			}
			else{
				deepthFirstSearch(nextLink, nextLink.getEndNode(), chainList);
			}
		}
 
		//回溯一层
		preLinks.removeLast();
		visitedLinks.remove(startLink);
	}
	
	/**
	 * deepthFirstSearchByAdverse逆向深度优先搜索接口<br>
	 * 从startLink/node出发点出发,沿startLink的逆方向深度优先（即DFS方法）<br>
	 * 遍历所有符合条件的路径，返回到chainList中，过滤条件由过滤器决定<br>
	 * @param startLink
	 * @param node  startLink 上的某个Node点，可为null
	 * @param chainList
	 */
	public void  deepthFirstSearchByAdverse(RdLinkElement startLink, RdNodeElement node,
								ObjectArrayList<RoadChain> chainList){
		// Mirrors deepthFirstSearch against the direction of travel: candidates are links entering
		// startLink, and the same stack, visited-set and leaf rules apply.
		if (startLink == null || (filter != null && !filter.isValidLink(startLink)) ){
			return;
		}

		ObjectOpenHashSet<RdLinkElement> inLinks = null;		
		if ( node == null){ //取逆方向的inlinks
			inLinks = getLinkOfEntryLinks(startLink);
		}else{
			// The entering links are collected at node, and startLink is taken out of them when
			// its direction code is 0 or 1.
			inLinks = getLinkOfEntryLinks(node, startLink);
		}
		
		preLinks.add(startLink);
		visitedLinks.add(startLink);

		//过滤出符合条件的inlinks
		if (filter != null){
			inLinks = filter.OutLinkFilter(preLinks, inLinks);
		}		
		
		boolean bStop = false;
		ObjectIterator<RdLinkElement> iter = null;
		RdLinkElement outLinktmp = null;
		//检测与当前路径是否自相交
		if (inLinks != null){
			iter = inLinks.iterator();
			while ( iter.hasNext() ) {
				outLinktmp = iter.next();
				if ( visitedLinks.contains( outLinktmp ) ) {
					bStop = true;
					break;
				}
				
				//检测是否有效的link,无效的，则滤掉
				if ( filter != null && !filter.isValidLink( outLinktmp) ) {
				    iter.remove();
				}
			}	
		}
				
		if (bStop || inLinks == null || inLinks.size() == 0){
			//叶子点，输出路径
			RoadChain chain = new RoadChain(preLinks);		
			if ( filter == null ){
				chainList.add(chain);
			}			
			else if( filter.isValidChain(chain) ){//判断该路径是否为合法路径
				chainList.add(chain);
			}

			preLinks.removeLast();//删除末尾的link
			visitedLinks.remove(startLink);
			
			return;
		}//叶子点，输出路径 -end
		
		iter = inLinks.iterator();
		RdLinkElement nextLink = null;
		while ( iter.hasNext() ) {
			nextLink = iter.next();
			
			if(filter != null &&  !filter.isValidPath( preLinks , nextLink)){
				continue;
			}

			// The shared node is tested on nextLink's end here: if that end is not on startLink it
			// is the far end and the walk continues from it, otherwise from the start node.
			if (!nextLink.getEndNode().equals(startLink.getStartNode())
					&& !nextLink.getEndNode().equals(startLink.getEndNode())){
				deepthFirstSearchByAdverse(nextLink, nextLink.getEndNode(), chainList);
			}
			else{
				deepthFirstSearchByAdverse(nextLink, nextLink.getStartNode(), chainList);
			}
		}

		//回溯一层
		preLinks.removeLast();
		visitedLinks.remove(startLink);
	}
	
	/**
	 * deepthFirstSearchNondir非方向深度优先搜索接口<br>
	 * 从startLink/node出发点出发,沿startLink的两个方向深度优先（即DFS方法）<br>
	 * 遍历所有符合条件的路径，返回到chainList中，过滤条件由过滤器决定<br>
	 * @param startLink 起始Link
	 * @param node startLink 上的某个Node点，可为null
	 * @param chainList 检索到的满足条件的路径
	 */
	public void deepthFirstSearchNondir(RdLinkElement startLink, RdNodeElement node,
			ObjectArrayList<RoadChain> chainList){
		// Direction codes play no part in this search: candidates are every RdLinkElement related
		// to node, so links are followed whichever way they run.
		if ( startLink == null || (filter != null && !filter.isValidLink(startLink)) ){
			return;
		}

		// 无效node 即停止
		if ( node == null || (filter != null && !filter.isValidNode(node)) ){
			preLinks.add(startLink);
			RoadChain chain = new RoadChain(preLinks);
			chainList.add(chain);
			preLinks.removeLast();//删除末尾的link
			visitedLinks.remove(startLink);
			return;
		}
		
		ObjectOpenHashSet<RdLinkElement> outLinksAgent  = null;
		outLinksAgent = node.getRelateElements(RdLinkElement.class);
		// Copied into a new set so that removing startLink and the iterator removals below act on
		// this copy and not on the set the node returned.
		ObjectOpenHashSet<RdLinkElement> outLinks = new ObjectOpenHashSet<RdLinkElement>();
		outLinks.addAll(outLinksAgent);
		outLinks.remove(startLink);
		preLinks.add(startLink);
		visitedLinks.add(startLink);
		
		//过滤出符合条件的outlinks
		if (filter != null){
			outLinks = filter.OutLinkFilter(preLinks, outLinks);
		}
		
		boolean bStop = false;
		ObjectIterator<RdLinkElement> iter = null;
		RdLinkElement outLinktmp = null;
		//检测与当前路径是否自相交
		if (outLinks != null){
			iter = outLinks.iterator();
			while ( iter.hasNext() ) {
				outLinktmp = iter.next();
				if ( visitedLinks.contains( outLinktmp ) ) {
					bStop = true;
					break;
				}
				
				//检测是否有效的link,无效的，则滤掉
				if ( filter != null && !filter.isValidLink( outLinktmp) ) {
				    iter.remove();
				}
			}	
		}
				
		if (bStop || outLinks == null || outLinks.size() == 0){
			//叶子点，输出路径
			RoadChain chain = new RoadChain(preLinks);		
			if ( filter == null ){
				chainList.add(chain);
			}			
			else if( filter.isValidChain(chain) ){//判断该路径是否为合法路径
				chainList.add(chain);
			}

			preLinks.removeLast();//删除末尾的link
			visitedLinks.remove(startLink);
			
			return;
		}//叶子点，输出路径 -end
		
		iter = outLinks.iterator();
		RdLinkElement nextLink = null;
		while ( iter.hasNext() ) {
			nextLink = iter.next();
			
			if(filter != null && !filter.isValidPath( preLinks , nextLink)){
				continue;
			}
			
			// Same far-end rule as in deepthFirstSearch: the node passed on is the end of nextLink
			// not shared with startLink.
			if (!nextLink.getStartNode().equals(startLink.getStartNode())
					&& !nextLink.getStartNode().equals(startLink.getEndNode())){
				deepthFirstSearchNondir(nextLink, nextLink.getStartNode(), chainList);
			}
			else{
				deepthFirstSearchNondir(nextLink, nextLink.getEndNode(), chainList);
			}
		}
 
		//回溯一层
		preLinks.removeLast();
		visitedLinks.remove(startLink);
	}	
	
	/*---------------------------------------静态函数区 --------------------------------------------*/
	
	/*
	 * 取点的顺方向outlinks
	 */
	public static ObjectOpenHashSet<RdLinkElement> getNodeOfExitLinks(RdNodeElement node){
		// A null node gives null, but a node without joint links gives an empty set.
		if (node == null) {
			return null;
		}
		
		ObjectOpenHashSet<RdLinkElement> list = new ObjectOpenHashSet<RdLinkElement>();
		ObjectOpenHashSet<RdLinkElement> jointLinks = null;
		
		//获得点node所关联的link集合
		jointLinks = node.getJointLinks();
		if( jointLinks == null || jointLinks.size() == 0 ){
			return list;
		}
		
		RdLinkElement link = null;
		byte direct = 0;
		
		ObjectIterator<RdLinkElement> iter = jointLinks.iterator();
		while ( iter.hasNext() ) {
			link = iter.next();
			direct = link.getDirect();
			
			// A link leaves node when node is its start and its direction code is 0, 1 or 2, or
			// when node is its end and the code is 0, 1 or 3; other codes never count. Example: a
			// link with code 2 that ends at node is not added.
			if ( link.getStartNode().equals( node ) ) {
				if (direct == 0 || direct == 1 || direct ==2)//顺
					list.add(link);
			}
			else {
				if (direct == 0 || direct == 1 || direct ==3)//逆
					list.add(link);
			}
		}
		
		return list;		
	}
	
	/*
	 * 取点的逆方向inlinks
	 */
	public static ObjectOpenHashSet<RdLinkElement> getNodeOfEntryLinks(RdNodeElement node){
		if (node == null) {
			return null;
		}
		
		ObjectOpenHashSet<RdLinkElement> list = new ObjectOpenHashSet<RdLinkElement>();
		ObjectOpenHashSet<RdLinkElement> jointLinks = null;
		
		//获得点node所关联的link集合
		jointLinks = node.getJointLinks();
		if( jointLinks == null || jointLinks.size() == 0 ){
			return list;
		}
		
		RdLinkElement link = null;
		byte direct = 0;
		
		ObjectIterator<RdLinkElement> iter = jointLinks.iterator();
		while ( iter.hasNext() ) {
			link = iter.next();
			direct = link.getDirect();
			
			//getStartNode或getEndNode()有一为null,不处理
			if ( link.getStartNode() == null || link.getEndNode() == null) {
				continue;
			}
			
			// The mirror of the exit rule: a link enters node when node is its start and its code
			// is 0, 1 or 3, or when node is its end and its code is 0, 1 or 2.
			if ( link.getStartNode().equals( node ) ) {
				if (direct == 0 || direct == 1 || direct ==3)//逆，返回
					list.add(link);
			}
			else {
				if (direct == 0 || direct == 1 || direct ==2)//顺，返回
					list.add(link);
			}
		}
		
		return list;		
	}	
	
	/*
	 * 取link的逆方向inlinks
	 * 结果中不包括link本身
	 */
	public static ObjectOpenHashSet<RdLinkElement> getLinkOfEntryLinks(RdLinkElement link){
		if (link == null) {
			return null;
		}		
		
		RdNodeElement sNode = link.getStartNode();
		RdNodeElement eNode = link.getEndNode();
		ObjectOpenHashSet<RdLinkElement> inLinks = new ObjectOpenHashSet<RdLinkElement>();
		byte direct = link.getDirect();
		
		// Codes 0 and 1 take entering links at both end nodes, 2 only at the start node and 3 only
		// at the end node; any other code returns null. The removal below is needed because with
		// code 0 or 1 the link enters both of its own nodes.
		if (direct == 0 || direct == 1){
			inLinks.addAll(getNodeOfEntryLinks(sNode));
			inLinks.addAll(getNodeOfEntryLinks(eNode));
		}
		else if (direct == 2){
			inLinks.addAll(getNodeOfEntryLinks(sNode));
		}
		else if (direct == 3){
			inLinks.addAll(getNodeOfEntryLinks(eNode));
		}
		else {
			return null;
		}
		
		inLinks.remove(link);
		
		return inLinks;		
	}
	
	/*
	 * 取link的顺方向outlinks
	 * 结果中不包括link本身
	 */
	public static ObjectOpenHashSet<RdLinkElement> getLinkOfExitLinks(RdLinkElement link ){
		if (link == null) {
			return null;
		}
		
		RdNodeElement sNode = link.getStartNode();
		RdNodeElement eNode = link.getEndNode();
		byte direct = link.getDirect();
		
		// Codes 0 and 1 merge the exits of both end nodes by extending the start node's set, which
		// works because getNodeOfExitLinks builds a new set on every call.
		if (direct == 0 || direct ==1 ){
			ObjectOpenHashSet<RdLinkElement> outLinks = null;
			ObjectOpenHashSet<RdLinkElement> sNodeExitLinks = getNodeOfExitLinks(sNode);
			ObjectOpenHashSet<RdLinkElement> eNodeExitLinks = getNodeOfExitLinks(eNode);
			if (sNodeExitLinks != null){
				outLinks = sNodeExitLinks;
				if (eNodeExitLinks != null)
					outLinks.addAll(eNodeExitLinks);
			}else if( eNodeExitLinks != null ){
				outLinks = eNodeExitLinks;
			}
			
			// The link leaves both of its own nodes under code 0 or 1, so it must be removed here;
			// codes 2 and 3 never list it at the node they use.
			if ( outLinks != null )
				outLinks.remove(link);

			return outLinks;
		}
		else if (direct == 2){
			return getNodeOfExitLinks(eNode);
		}
		else if (direct == 3){
			return getNodeOfExitLinks(sNode);
		}
		else
			return null;	
	}

	/*
	 * 取点的逆方向inlink
	 * 双方向的outLink不包含在结果中
	 */
	public static ObjectOpenHashSet<RdLinkElement> getLinkOfEntryLinks(
										RdNodeElement node, RdLinkElement outLink){
		if (outLink == null || node == null)
			return null;
		
		// node is non-null at this point, so getNodeOfEntryLinks returns a set and never null
		// before remove runs.
		ObjectOpenHashSet<RdLinkElement> inlinks = getNodeOfEntryLinks(node);
		byte direct = outLink.getDirect();
		if(direct == 1 || direct == 0)
			inlinks.remove(outLink);
		
		return inlinks;
	}
	
	/*
	 * 取点的顺方向outlink
	 * 双方向的inLink不包含在结果中
	 */
	public static ObjectOpenHashSet<RdLinkElement> getLinkOfExitLinks(
									RdLinkElement inLink, RdNodeElement node){
		if (inLink == null || node == null)
			return null;
		
		ObjectOpenHashSet<RdLinkElement> outlinks = getNodeOfExitLinks(node);
		byte direct = inLink.getDirect();
		if(direct == 1 || direct == 0)
			outlinks.remove(inLink);
		
		return outlinks;
	}	
	
	/*
	 * getViaLinks方法实现函数<br>
	 * 取points之间的点,要求links互相连通，不能形成分支
	 * 取不到返回null
	 * endNode 中可以是普通点
	 */
	public static LinkedList<RdLinkElement> getViaLinks
										(RdLinkElement inLink, RdNodeElement inNode, RdNodeElement endNode){
		// Walks forward from inLink across inNode one link per step and succeeds only if every
		// node reached has exactly one exit; a fork, a dead end or a repeated link gives null.
		if (inLink == null || inNode == null){
			return null;
		}
		
		// If inNode already equals endNode, the result is an empty list rather than null.
		LinkedList<RdLinkElement> viaLinks = new LinkedList<RdLinkElement>();
		
		//前面两个点距离为0，即相同
		if (inNode.equals(endNode))
			return viaLinks; 
		
		ObjectOpenHashSet<RdLinkElement> links = null;
		
		RdLinkElement sLink = inLink;
		RdLinkElement oLink = null;
		RdNodeElement sNode = inNode;
		
		ObjectIterator<RdLinkElement> iter = null;
		
		while(true){
			
			// Exits are taken relative to the link just arrived on, so a two-way link is not
			// counted among the exits of the node it leads into.
			links = getLinkOfExitLinks(sLink, sNode);
			if ( links == null || links.size() == 0 ){
				return null;
			}
			
			if ( links.size()!=1 ){
				return null;
			}
			
			iter = links.iterator();
			while( iter.hasNext() ){
				oLink = iter.next();
				if (viaLinks.contains(oLink))
					return null;
				viaLinks.add(oLink);
			}//END-while
			
			// Moves sNode to the far end of the chosen link. Example: inLink into n1 with a single
			// exit B from n1 to n2, where n2 is endNode, returns [B].
			if (oLink.getStartNode().equals(sNode))
				sNode = oLink.getEndNode();
			else
				sNode = oLink.getStartNode();
			
			// If endNode is never reached, the walk ends with null once a link repeats or a step
			// has no single exit.
			if ( sNode.equals(endNode) ){
				break;
			}else{
				sLink = oLink;
			}
		}//END-while

		return viaLinks;
		
	}
	
	/*
	 * 根据前继link取当前link远离前继link一端的顺方向links
	 * @param preLink 前继link
	 * @param curLink 当前link
	 * @return 当前link的顺方向links
	 */
	public static ObjectOpenHashSet<RdLinkElement> getLinkOfExitLinks(RdLinkElement preLink, RdLinkElement curLink) {
		if( curLink == null ){
			return null;
		}

		if( preLink == null ){
			return getLinkOfExitLinks(curLink);
		}
		
		// Node references are compared with ==, so both links must hold the same node instances.
		// The shared node faces preLink and exits are taken at curLink's other end; links with no
		// common node give null.
		if( curLink.getStartNode() == preLink.getStartNode() || curLink.getStartNode() == preLink.getEndNode() ){
			return getLinkOfExitLinks(curLink, curLink.getEndNode());
		}else if( curLink.getEndNode() == preLink.getStartNode() || curLink.getEndNode() == preLink.getEndNode() ){
			return getLinkOfExitLinks(curLink, curLink.getStartNode());
		}else{
			return null;
		}
	}
	
	/*
	 * 根据后继link取当前link远离后继link一端的逆方向links
	 * @param curLink 当前link
	 * @param nextLink 后继link
	 * @return 当前link的逆方向links
	 */
	public static ObjectOpenHashSet<RdLinkElement> getLinkOfEntryLinks(RdLinkElement curLink, RdLinkElement nextLink) {
		if( curLink == null ){
			return null;
		}

		if( nextLink == null ){
			return getLinkOfEntryLinks(curLink);
		}
		
		// The shared node faces nextLink, so entering links are taken at curLink's other end;
		// links with no common node give null.
		if( curLink.getStartNode() == nextLink.getStartNode() || curLink.getStartNode() == nextLink.getEndNode() ){
			return getLinkOfEntryLinks(curLink.getEndNode(), curLink);
		}else if( curLink.getEndNode() == nextLink.getStartNode() || curLink.getEndNode() == nextLink.getEndNode() ){
			return getLinkOfEntryLinks(curLink.getStartNode(), curLink);
		}else{
			return null;
		}
	}	
}
