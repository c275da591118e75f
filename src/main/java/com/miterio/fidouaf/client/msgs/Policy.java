/*
 * Each inner accepted list is one allowed combination; disallowed lists the criteria to exclude.
 */
package com.miterio.fidouaf.client.msgs;

import java.util.List;

public class Policy {
    public List<List<MatchCriteria>> accepted;
    public List<MatchCriteria> disallowed;
}
