/*
 * Holds a count, start and end times and two lists, all starting at zero or empty; the manager
 * creates one when it is constructed.
 */
package com.net.nio;

import java.util.ArrayList;

class Stats
{
  int count;
  long startTime;
  long endTime;
  ArrayList samples;
  ArrayList results;
  final NetNioTcpManager owner;

  Stats(NetNioTcpManager owner)
  {
    this.owner = owner; this.count = 0; this.startTime = 0L; 
    this.endTime = 0L; this.samples = new ArrayList(); this.results = new ArrayList(); }
}
