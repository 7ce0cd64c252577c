/*
 * Checks that each group of linked IMI closed rings carries a correct CRFI intersection element,
 * and records an error item against ring m_links where it does not. runCheck walks the ring layer
 * and seeds a group with one unchecked ring. depSearchClosedRings grows that group by
 * breadth-first search and stores a case code (0–3) in the shared pair. checkImiInter then reads
 * that code and picks one of the checkCrf variants or a fixed message. Errors are buffered through
 * dbOutput.AddException and written by a single commit at the end of runCheck.
 */
package com.qualatra.navicop.check.gdb.rule;

import com.qualatra.navicop.check.core.ErrorItem;
import com.qualatra.navicop.check.core.Rule;
import com.qualatra.navicop.check.gdb.rule.helper.ImiRingBreadthFilter;
import com.qualatra.navicop.common.geometry.tool.NaviGeomHelper;
import com.qualatra.navicop.common.graph.ImiClosedRing;
import com.qualatra.navicop.common.graph.PathSearcher;
import com.qualatra.navicop.common.graph.RoadChain;
import com.qualatra.navicop.common.mapcontext.Layer;
import com.qualatra.navicop.common.mapcontext.SequenceLayer;
import com.qualatra.navicop.common.model.gdb.road.RdInterElement;
import com.qualatra.navicop.common.model.gdb.road.RdLinkElement;
import com.qualatra.navicop.common.model.gdb.road.RdNodeElement;
import com.qualatra.navicop.common.model.gdb.road.RoadTheme;
import com.qualatra.navicop.common.util.Pair;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectListIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;

//CRF-A-IMI闭合环未做CRFI
//描述：
//整个IMI闭合环都做CRFI
//错误：
//1. IMI闭合环的任一M_LINK未关联CRFI
//2. 关联IMI闭合环时，CRFI包含的Link及Node缺失或者多余
//3. IMI闭合环没有关联CRFI
public class CrfImiClosedRingRule28020 extends GdbBussiRule {
    /**
     * Static log4j logger registered under the Rule class, so its output goes to that category
     * rather than to this class's name.
     */
    public static Logger loggger = Logger.getLogger(Rule.class);

    /**
     * Returns false only when the road theme is missing or the final commit fails. A failure to
     * add a single error item inside the checks does not stop the loop.
     */
    @Override
    public boolean runCheck() {
        logger.info("检查任务" + this.taskName + "---" + this.ruleId + "检查规则(CRF-A-IMI闭合环未做CRFI)执行开始");

        RoadTheme roadTheme = this.gdbModel.getRoadTheme();
        // Without the road theme there are no ring or CRFI layers to check, so the rule aborts
        // before touching any ring.
        if (roadTheme == null) {
            logger.error("获取道路专题层失败");
            return false;
        }
        Layer<RdInterElement> interlayer = roadTheme.getInterLayer();
        SequenceLayer<ImiClosedRing> rings = roadTheme.getImiRingLayer();
        ObjectListIterator iter = rings.iterator();
        while (iter.hasNext()) {
            ((ImiClosedRing) iter.next()).setHasChecked(false);
        }
        // Maps each ring's m_link to its ring so depSearchClosedRings can tell whether an outside
        // joint link is itself a ring's m_link. If two rings share an m_link, the later ring in
        // layer order replaces the earlier one.
        Object2ObjectOpenHashMap<RdLinkElement, ImiClosedRing> ringMap = new Object2ObjectOpenHashMap<RdLinkElement, ImiClosedRing>();
        ObjectListIterator map = rings.iterator();
        while (map.hasNext()) {
            final ImiClosedRing ring = (ImiClosedRing) map.next();
            final RdLinkElement mlink = ring.getMlink();
            ringMap.put(mlink, ring);
        }
        // Ring numbers already handled; any later ring with a number seen before is skipped, even
        // if it is a different object.
        LongOpenHashSet CheckRingNumb = new LongOpenHashSet();
        ObjectOpenHashSet<ImiClosedRing> closedRings = new ObjectOpenHashSet<ImiClosedRing>();

        ObjectListIterator iter2 = rings.iterator();
        while (iter2.hasNext()) {
            final ImiClosedRing ring = (ImiClosedRing) iter2.next();
            if (CheckRingNumb.contains(ring.getRingnumb()))
                continue;
            CheckRingNumb.add(ring.getRingnumb());

            if (ring.getHasChecked()) {
                continue;
            }
            // The seed set is reused for every ring and is put into the pair by reference, so
            // depSearchClosedRings grows this same set. The case code starts at 0 and is changed
            // only by the search.
            closedRings.add(ring);
            ring.setHasChecked(true);
            Pair<ObjectOpenHashSet<ImiClosedRing>, Integer> pari = new Pair<ObjectOpenHashSet<ImiClosedRing>, Integer>();
            pari.setFirst(closedRings);
            pari.setSecond(0);
            depSearchClosedRings(pari, ringMap);
            checkImiInter(ring.getMlink(), pari, interlayer);
            // Must run after checkImiInter, because the pair still points at this set; clearing it
            // leaves the set empty for the next seed.
            closedRings.clear();
        }

        // Every error item added during the checks is written only here, so a failed commit loses
        // the whole run's results.
        if (!dbOutput.commit()) {
            logger.error(this.ruleId + "结果输出失败, " + dbOutput.getErrorMessage());
            return false;
        }
        logger.info("检查任务" + this.taskName + "---" + this.ruleId + "检查规则(CRF-A-IMI闭合环未做CRFI)执行完成");
        return true;
    }

    /**
     * Returns the IMI-code-2 links that touch the group at an i_link endpoint but are not one of
     * the group's own i_links or m_links. The result is never null; it is an empty set when no
     * such link exists.
     */
    public static ObjectOpenHashSet<RdLinkElement> getJointLinks(ObjectOpenHashSet<ImiClosedRing> closedRings) {
        ObjectOpenHashSet<RdLinkElement> jointLinks = new ObjectOpenHashSet<RdLinkElement>();
        ObjectOpenHashSet<RdLinkElement> mjointLinks = new ObjectOpenHashSet<RdLinkElement>();
        ObjectIterator<ImiClosedRing> iringI = closedRings.iterator();
        while (iringI.hasNext()) {
            final ImiClosedRing ring = iringI.next();
            final RoadChain chain = ring.getIlinks();
            Iterator<RdLinkElement> iterator = chain.iterator();
            while (iterator.hasNext()) {
                final RdLinkElement link = iterator.next();
                // Gathers, for both endpoints of every i_link, the links that node reports as
                // joined to it; the set removes duplicates where rings share a node.
                jointLinks.addAll(link.getStartNode().getJointLinks());
                jointLinks.addAll(link.getEndNode().getJointLinks());
            }
        }

        // Removing the group's own i_links and m_links leaves only links outside the group.
        ObjectIterator<ImiClosedRing> iringIter = closedRings.iterator();
        while (iringIter.hasNext()) {
            final ImiClosedRing ring = iringIter.next();
            RoadChain chain = ring.getIlinks();
            Iterator<RdLinkElement> iterator = chain.iterator();
            while (iterator.hasNext()) {
                jointLinks.remove(iterator.next());
            }
            chain = ring.getMlinks();
            iterator = chain.iterator();
            while (iterator.hasNext()) {
                jointLinks.remove(iterator.next());
            }
        }
        ObjectIterator<RdLinkElement> linkIter = jointLinks.iterator();
        while (linkIter.hasNext()) {
            RdLinkElement mLink = linkIter.next();
            // Only IMI code 2 survives. For example, outside links with codes 0, 2 and 2 yield a
            // set of the two code-2 links.
            if (mLink.getImiCode() != 2) {
                continue;
            }
            mjointLinks.add(mLink);
        }
        return mjointLinks;
    }

    /**
     * 获取形成IMI闭合环的所有link
     *
     * @param closedRings IMI闭合环列表
     * @return IMI闭合环的link
     */
    public ObjectOpenHashSet<RdLinkElement> getContianLinks(ObjectOpenHashSet<ImiClosedRing> closedRings) {
        // Union of i_links and m_links over all rings; a link shared by two rings appears once
        // because the result is a set.
        ObjectOpenHashSet<RdLinkElement> containLinks = new ObjectOpenHashSet<RdLinkElement>();
        ObjectIterator<ImiClosedRing> iringI = closedRings.iterator();
        while (iringI.hasNext()) {
            ImiClosedRing ring = iringI.next();
            RoadChain roadchain = ring.getIlinks();
            Iterator<RdLinkElement> iterator = roadchain.iterator();
            while (iterator.hasNext()) {
                final RdLinkElement link = iterator.next();
                containLinks.add(link);
            }
            roadchain = ring.getMlinks();
            iterator = roadchain.iterator();
            while (iterator.hasNext()) {
                final RdLinkElement link = iterator.next();
                containLinks.add(link);
            }
        }
        return containLinks;
    }

    /**
     * 获取形成IMI闭合环的所有m_link
     *
     * @param cring IMI闭合环列表
     * @return IMI闭合环的m_link
     */
    public ObjectOpenHashSet<RdLinkElement> getContianMLinks(ObjectOpenHashSet<ImiClosedRing> cring) {
        // The result is the same whichever ring is iterated first, since it is a set union of all
        // m_links.
        ObjectOpenHashSet<RdLinkElement> containMLinks = new ObjectOpenHashSet<RdLinkElement>();
        ObjectIterator<ImiClosedRing> iringI = cring.iterator();
        while (iringI.hasNext()) {
            ImiClosedRing ring = iringI.next();
            RoadChain roadchain = ring.getMlinks();
            Iterator<RdLinkElement> iterator = roadchain.iterator();
            while (iterator.hasNext()) {
                final RdLinkElement link = iterator.next();
                containMLinks.add(link);
            }
        }
        return containMLinks;
    }

    /**
     * Single-ring form: copies one ring's m_link chain into a set.
     */
    public ObjectOpenHashSet<RdLinkElement> getContianMLinks(ImiClosedRing cring) {
        ObjectOpenHashSet<RdLinkElement> containMLinks = new ObjectOpenHashSet<RdLinkElement>();
        RoadChain roadchain = cring.getMlinks();
        Iterator<RdLinkElement> iterator = roadchain.iterator();
        while (iterator.hasNext()) {
            RdLinkElement link = iterator.next();
            containMLinks.add(link);
        }
        return containMLinks;
    }

    /**
     * 获取所有link的端点，去除形态为2的点
     *
     * @param links link集合
     */
    public ObjectOpenHashSet<RdNodeElement> getAllJointNodes(ObjectOpenHashSet<RdLinkElement> links) {
        // Shared endpoints collapse in the set. For example, two links meeting at one node give
        // three nodes, not four.
        ObjectOpenHashSet<RdNodeElement> nodes = new ObjectOpenHashSet<RdNodeElement>();
        ObjectIterator<RdLinkElement> linkI = links.iterator();
        while (linkI.hasNext()) {
            final RdLinkElement link = linkI.next();
            nodes.add(link.getStartNode());
            nodes.add(link.getEndNode());
        }
        // Nodes with form 2 are dropped through the iterator's remove, so the node set compared
        // with a CRFI never includes them.
        ObjectIterator<RdNodeElement> nodeIter = nodes.iterator();
        while (nodeIter.hasNext()) {
            final RdNodeElement node = nodeIter.next();
            if (node.hasForm((byte) 2))
                nodeIter.remove();
        }
        return nodes;
    }

    /**
     * Passes, with no error item, when any ring's m_link is related to a CRFI whose links and
     * nodes equal exactly the group's links and its non-form-2 nodes. Otherwise it reports every
     * ring's m_link. Returns false only if writing an error item fails.
     */
    public boolean checkCrf(RdLinkElement mlink, ObjectOpenHashSet<ImiClosedRing> rings, Layer<RdInterElement> interLayer) {
        RdLinkElement rmlink;
        ObjectOpenHashSet<RdInterElement> inters;
        ArrayList<RdInterElement> interls;
        RdInterElement inter;
        ObjectIterator<ImiClosedRing> riter;
        ObjectOpenHashSet<RdLinkElement> containLinks = getContianLinks(rings);
        ObjectOpenHashSet<RdNodeElement> containNodes = getAllJointNodes(containLinks);
        riter = rings.iterator();
        while (riter.hasNext()) {
            rmlink = (riter.next()).getMlink();
            inters = rmlink.getRelateElements(RdInterElement.class);
            if (inters != null) {
                interls = new ArrayList<RdInterElement>();
                interls.addAll(inters);
                // Only the first CRFI in the related set's iteration order is compared, even when
                // the m_link is related to several.
                inter = interls.get(0);
                // Exact equality: a CRFI with links {A,B,C} fails against a group of {A,B},
                // because it has one link too many.
                if (inter.getLinks().equals(containLinks) && inter.getNodes().equals(containNodes)) {
                    return true;
                }
            }
        }
        // Reached only when no ring's m_link had a matching CRFI; each distinct m_link gets its
        // own error item.
        ObjectIterator<ImiClosedRing> iter = rings.iterator();
        ObjectOpenHashSet<RdLinkElement> errorLinks = new ObjectOpenHashSet<RdLinkElement>();
        while (iter.hasNext()) {
            RdLinkElement link = (iter.next()).getMlink();
            errorLinks.add(link);
        }
        ObjectIterator<RdLinkElement> linkIter = errorLinks.iterator();
        while (linkIter.hasNext()) {
            RdLinkElement errorLink = linkIter.next();
            String ruleDesc = "";
            // The message separates a ring whose m_link has no CRFI at all from one whose CRFI has
            // the wrong content.
            if (errorLink.getRelatedElementCount(RdInterElement.class) == 0) {
                ruleDesc = "整个IMI闭合环应做CRFI";
            } else {
                ruleDesc = "CRFI制作错误";
            }
            ErrorItem item = new ErrorItem(this.taskName, this.ruleId, ruleDesc);
            item.addPartObject("RD_LINK", errorLink.getId());
            if (!dbOutput.AddException(item)) {
                logger.error(this.ruleId + "结果输出失败, in CrfImiClosedRingRule28020: "
                        + dbOutput.getErrorMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * 通过M_LINK和IMI闭合环判断CRFI是否包含闭合环的所有link及node
     *
     * @param mlink      IMI闭合环的M_link
     * @param rings      IMI闭合环集合
     * @param interLayer CRFI图层
     * @return 结果输出失败时返回false
     */
    public boolean checkCrf_contain(RdLinkElement mlink, ObjectOpenHashSet<ImiClosedRing> rings, Layer<RdInterElement> interLayer) {
        // Same flow as checkCrf, but a CRFI passes if it contains all of the group's links and
        // nodes. For example, CRFI links {A,B,C} pass for a group of {A,B}.
        RdLinkElement rmlink;
        ObjectIterator<ImiClosedRing> riter;
        ObjectOpenHashSet<RdInterElement> inters;
        ArrayList<RdInterElement> interls;
        ObjectOpenHashSet<RdLinkElement> containLinks = getContianLinks(rings);
        ObjectOpenHashSet<RdNodeElement> containNodes = getAllJointNodes(containLinks);
        riter = rings.iterator();
        while (riter.hasNext()) {
            rmlink = riter.next().getMlink();
            inters = rmlink.getRelateElements(RdInterElement.class);
            if (inters != null) {
                interls = new ArrayList<RdInterElement>();
                interls.addAll(inters);
                RdInterElement inter = interls.get(0);
                if (inter.getLinks().containsAll(containLinks) && inter.getNodes().containsAll(containNodes)) {
                    return true;
                }

            }
        }
        ObjectIterator<ImiClosedRing> iter = rings.iterator();
        ObjectOpenHashSet<RdLinkElement> errorLinks = new ObjectOpenHashSet<RdLinkElement>();
        while (iter.hasNext()) {
            RdLinkElement link = (iter.next()).getMlink();
            errorLinks.add(link);
        }
        ObjectIterator<RdLinkElement> linkIter = errorLinks.iterator();
        while (linkIter.hasNext()) {
            RdLinkElement errorLink = linkIter.next();
            String ruleDesc = "";
            if (errorLink.getRelatedElementCount(RdInterElement.class) == 0) {
                ruleDesc = "整个IMI闭合环应做CRFI";
            } else {
                ruleDesc = "CRFI制作错误";
            }
            ErrorItem item = new ErrorItem(this.taskName, this.ruleId, ruleDesc);
            item.addPartObject("RD_LINK", errorLink.getId());
            if (!dbOutput.AddException(item)) {
                logger.error(this.ruleId + "结果输出失败, in CrfImiClosedRingRule28020: "
                        + dbOutput.getErrorMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * Inverse test: no error is written if any ring's m_link has no CRFI, or if its first CRFI
     * lacks some of the group's links or nodes. Only when every ring's m_link has a covering CRFI
     * is each m_link reported as a CRFI that should not exist.
     */
    public boolean checkCrf_contain_multi(RdLinkElement mlink, ObjectOpenHashSet<ImiClosedRing> rings, Layer<RdInterElement> interLayer) {
        ObjectIterator<ImiClosedRing> riter;
        RdLinkElement rmlink;
        ObjectOpenHashSet<RdInterElement> inters;
        ArrayList<RdInterElement> interls;
        ObjectOpenHashSet<RdLinkElement> containLinks = getContianLinks(rings);
        ObjectOpenHashSet<RdNodeElement> containNodes = getAllJointNodes(containLinks);
        riter = rings.iterator();
        while (riter.hasNext()) {
            rmlink = riter.next().getMlink();
            inters = rmlink.getRelateElements(RdInterElement.class);
            if (inters != null) {
                interls = new ArrayList<RdInterElement>();
                interls.addAll(inters);
                RdInterElement inter = interls.get(0);
                if (inter.getLinks().containsAll(containLinks) && inter.getNodes().containsAll(containNodes)) {
                    // A ring whose CRFI covers the group does not decide the result; the loop
                    // moves on to the next ring.
                    continue;
                } else {
                    return true;
                }
            } else if (inters == null) {
                return true;
            }
        }
        // Reaching this point means every ring in the group had a CRFI covering all of its links
        // and nodes.
        ObjectIterator<ImiClosedRing> iter = rings.iterator();
        ObjectOpenHashSet<RdLinkElement> errorLinks = new ObjectOpenHashSet<RdLinkElement>();
        while (iter.hasNext()) {
            RdLinkElement link = (iter.next()).getMlink();
            errorLinks.add(link);
        }
        ObjectIterator<RdLinkElement> linkIter = errorLinks.iterator();
        while (linkIter.hasNext()) {
            RdLinkElement errorLink = linkIter.next();
            String ruleDesc = "整个IMI闭合环不应制作CRFI";
            ErrorItem item = new ErrorItem(this.taskName, this.ruleId, ruleDesc);
            item.addPartObject("RD_LINK", errorLink.getId());
            if (!dbOutput.AddException(item)) {
                logger.error(this.ruleId + "结果输出失败, in CrfImiClosedRingRule28020: "
                        + dbOutput.getErrorMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * Expands the seed set into a ring group and sets the pair's second value to the case code
     * that checkImiInter reads. The code stays 0 when neither the shared-i_link test nor the
     * joint-link test changes it.
     */
    public static void depSearchClosedRings(Pair<ObjectOpenHashSet<ImiClosedRing>, Integer> pari, Object2ObjectOpenHashMap<RdLinkElement, ImiClosedRing> ringMap) {
        ImiRingBreadthFilter imiFilter = new ImiRingBreadthFilter();
        PathSearcher ps = new PathSearcher();
        ps.registerFilter(imiFilter);
        ObjectOpenHashSet<ImiClosedRing> resultSet = new ObjectOpenHashSet<ImiClosedRing>();
        // The filter decides which rings the search accepts; everything found is merged into the
        // caller's set.
        ps.breadthFirstSearch(pari.getFirst(), resultSet);
        pari.getFirst().addAll(resultSet);
        // Joint links are taken from the search results, not from the seed set, so an empty result
        // leaves no joint links.
        ObjectOpenHashSet<RdLinkElement> jointLinks = getJointLinks(resultSet);
        // With no outside code-2 joint link, the i_links of the found rings are merged in turn.
        // For example, ring A gives [L1,L2] and ring B gives [L2,L3]: L2 is already present, so if
        // L2 has form 34 the code becomes 3; if not, only L3 is appended.
        if (jointLinks == null || jointLinks.size() == 0) {
            ObjectIterator<ImiClosedRing> ringIter = resultSet.iterator();
            LinkedList<RdLinkElement> iiLinks = new LinkedList<RdLinkElement>();
            while (ringIter.hasNext()) {
                if (iiLinks == null || iiLinks.size() == 0) {
                    iiLinks.addAll(ringIter.next().getIlinks().getLinks());
                    continue;
                }
                LinkedList<RdLinkElement> iilinktmp = ringIter.next().getIlinks().getLinks();
                Iterator<RdLinkElement> it = iilinktmp.iterator();
                while (it.hasNext()) {
                    RdLinkElement linktmp = it.next();
                    if (iiLinks.contains(linktmp)) {
                        if (linktmp.hasForm(34)) {
                            // Returning here skips the joint-link loop, so code 3 is never
                            // overwritten.
                            pari.setSecond(3);
                            return;
                        }
                        continue;
                    } else {
                        iiLinks.add(linktmp);
                    }
                }
            }
        }
        // An IMI-2 joint link that is some ring's m_link sets code 2 and ends the loop; otherwise
        // any IMI-2 joint link sets code 1, whatever the hash set order.
        ObjectIterator<RdLinkElement> jlinkI = jointLinks.iterator();
        while (jlinkI.hasNext()) {
            final RdLinkElement jlink = jlinkI.next();
            if (jlink.getImiCode() != 2) {
                continue;
            }
            ImiClosedRing adjionRing = (ImiClosedRing) ringMap.get(jlink);
            if (adjionRing == null) {
                pari.setSecond(1);
            } else {
                pari.setSecond(2);
                break;
            }
        }
        return;
    }

    /**
     * 判定CRFI是否正确
     *
     * @param mlink       IMI闭合环的M_link
     * @param checkPari   IMI闭合环集合及检查类型
     * @param interLayer  CRFI图层
     */
    public void checkImiInter(RdLinkElement mlink, Pair<ObjectOpenHashSet<ImiClosedRing>, Integer> checkPari, Layer<RdInterElement> interLayer) {
        ObjectOpenHashSet<ImiClosedRing> pariFirst;
        boolean isTyFlag;
        ObjectOpenHashSet<RdLinkElement> containLinks;
        boolean multiLink;
        // The second value of the pair, set by depSearchClosedRings, picks the branch: 0 means
        // there are no outside IMI-2 joint links, 1 means none of them is an m_link of any ring,
        // 2 means one of them is, and 3 means two rings share a form-34 i_link. Case 0 tests
        // only that the CRFI contains the whole ring group; case 2 always reports for manual
        // confirmation.
        ObjectOpenHashSet<ImiClosedRing> ImiClosedRings = checkPari.getFirst();
        pariFirst = new ObjectOpenHashSet<ImiClosedRing>();
        if (checkPari.getSecond() == 0) {
            checkCrf_contain(mlink, ImiClosedRings, interLayer);
            return;
        } else if (checkPari.getSecond() == 1) {
            // Case 1: if any link of the group is multiply digitized (value 1), the
            // multi-digitized variant decides the result.
            containLinks = getContianLinks(ImiClosedRings);
            ObjectIterator<RdLinkElement> linkIter = containLinks.iterator();
            multiLink = false;
            while (linkIter.hasNext()) {
                final RdLinkElement imiLink = linkIter.next();
                if (imiLink.getMultiDigitized() == 1)
                    multiLink = true;
            }
            if (!multiLink) {
                ObjectIterator<RdLinkElement> imiLinkIter = containLinks.iterator();
                while (imiLinkIter.hasNext()) {
                    RdLinkElement testlink = imiLinkIter.next();
                    int intercount = testlink.getRelatedElementCount(RdInterElement.class);
                    // Without multiply digitized links, one CRFI on any link of the group is
                    // enough to report every ring's m_link as a CRFI that should not exist.
                    if (intercount != 0) {
                        ObjectIterator<ImiClosedRing> iter = ImiClosedRings.iterator();
                        ObjectOpenHashSet<RdLinkElement> errorLinks = new ObjectOpenHashSet<RdLinkElement>();
                        while (iter.hasNext()) {
                            RdLinkElement link = (iter.next()).getMlink();
                            errorLinks.add(link);
                        }
                        ObjectIterator<RdLinkElement> errorLinkIter = errorLinks.iterator();
                        while (errorLinkIter.hasNext()) {
                            RdLinkElement errorLink = errorLinkIter.next();
                            String ruleDesc = "整个IMI闭合环不应制作CRFI";
                            ErrorItem item = new ErrorItem(this.taskName, this.ruleId, ruleDesc);
                            item.addPartObject("RD_LINK", errorLink.getId());
                            // Output failures in this branch are only logged, and the loop goes on
                            // with the next m_link.
                            if (!dbOutput.AddException(item)) {
                                logger.error(this.ruleId + "结果输出失败, in CrfImiClosedRingRule28020: " + dbOutput.getErrorMessage());
                            }
                        }
                        // One report pass covers the whole group, so the scan ends after the first
                        // link that has a CRFI.
                        return;
                    }
                }
            } else {
                checkCrf_contain_multi(mlink, ImiClosedRings, interLayer);
                return;
            }
            return;
        } else if (checkPari.getSecond() == 2) {
            // Case 2 does no CRFI comparison; each distinct m_link is sent for manual
            // confirmation.
            ObjectIterator<ImiClosedRing> iter = ImiClosedRings.iterator();
            ObjectOpenHashSet<RdLinkElement> errorLinks = new ObjectOpenHashSet<RdLinkElement>();
            while (iter.hasNext()) {
                RdLinkElement link = (iter.next()).getMlink();
                errorLinks.add(link);
            }
            ObjectIterator<RdLinkElement> errorLinkIter = errorLinks.iterator();
            while (errorLinkIter.hasNext()) {
                RdLinkElement errorLink = errorLinkIter.next();
                String ruleDesc = "IMI闭合环没有公共线，人工确认CRFI";
                ErrorItem item = new ErrorItem(this.taskName, this.ruleId, ruleDesc);
                item.addPartObject("RD_LINK", errorLink.getId());
                if (!dbOutput.AddException(item)) {
                    logger.error(this.ruleId + "结果输出失败, in CrfImiClosedRingRule28020: " + dbOutput.getErrorMessage());
                }
            }
            return;
        } else if (checkPari.getSecond() == 3) {
            ObjectIterator<ImiClosedRing> iter = ImiClosedRings.iterator();
            //检查整个IMI闭合环的m_link是否全部具有形态37
            isTyFlag = false;
            ObjectOpenHashSet<RdLinkElement> errorLinks = new ObjectOpenHashSet<RdLinkElement>();
            while (iter.hasNext()) {
                ImiClosedRing cring = iter.next();
                ObjectOpenHashSet<RdLinkElement> mLinks = getContianMLinks(ImiClosedRings);
                ObjectIterator<RdLinkElement> linkIter = mLinks.iterator();
                while (linkIter.hasNext()) {
                    RdLinkElement link = linkIter.next();
                    if (!link.hasForm(37)) {
                        errorLinks.add(link);
                        isTyFlag = true;
                    }
                }
                if (isTyFlag) {
                    continue;
                }
                RoadChain chain = cring.getIlinks();
                // These are the first and last links of the chain.
                RdLinkElement iilink1 = chain.get(0);
                RdLinkElement iilink2 = chain.get(chain.size() - 1);

                // A ring is left out of the CRFI subset when one end i_link has form 34 and the
                // other is multiply digitized, and the angle between them, measured from their
                // start nodes, is within 10 degrees of parallel. For example, an angle of 175 or
                // -5 passes the test; 90 does not.
                if (((iilink1.hasForm(34)) && (iilink2.getMultiDigitized() == 1) || ((iilink2.hasForm(34)) && (iilink1.getMultiDigitized() == 1))) &&
                        ((Math.abs(NaviGeomHelper.link2linkAngle(iilink1, iilink1.getStartNode(), iilink2, iilink2.getStartNode())) < 10) || (Math.abs(NaviGeomHelper.link2linkAngle(iilink1, iilink1.getStartNode(), iilink2, iilink2.getStartNode())) > 170))
                ) {
                    continue;
                }
                // The rings kept here form the subset that checkCrf tests in place of the whole
                // group.
                pariFirst.add(cring);
            }
            // Each m_link without form 37 gets its own error item before any CRFI test.
            ObjectIterator<RdLinkElement> errorLinkIter = errorLinks.iterator();
            while (errorLinkIter.hasNext()) {
                String ruleDesc = "M没有提右连接路属性";
                ErrorItem item = new ErrorItem(this.taskName, this.ruleId, ruleDesc);
                item.addPartObject("RD_LINK", errorLinkIter.next().getId());
                if (!dbOutput.AddException(item)) {
                    logger.error(this.ruleId + "结果输出失败, in CrfImiClosedRingRule28020: " + dbOutput.getErrorMessage());
                }
            }
            // When form 37 is missing, the CRFI itself is not checked.
            if (isTyFlag) {
                return;
            }
            // If every ring was left out by the angle test, the whole group is checked instead of
            // an empty subset.
            if (pariFirst == null || pariFirst.size() == 0) {
                checkCrf(mlink, ImiClosedRings, interLayer);
                return;
            } else {
                checkCrf(mlink, pariFirst, interLayer);
                return;
            }
        }
    }
}
