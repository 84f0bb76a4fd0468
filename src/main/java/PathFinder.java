final class PathFinder {
   /**
    * Set to the target coordinates once a path is found, so a later call can read where the last
    * search ended.
    */
   private int startX;
   private int startY;
   private int targetX;
   private int targetY;
   
   // Each node is {x, y, costFromStart, heuristic, parentIndex, totalCost, level}.
   // The open list is a binary min-heap on totalCost, rooted at index 1.
   private int[][] open;
   /**
    * Grows by one node per expansion and is never reordered, so a node's index here is stable and
    * serves as the parent index stored in field 4 of its successors.
    */
   private int[][] closed;
   /**
    * Holds the path from the start node first to the target node last, or stays empty when the
    * target is never reached.
    */
   private int[][] result;

   /**
    * Level used for every neighbour lookup and every node added after the start; only the start
    * node carries the mover's own move state.
    */
   public static int defaultTag = 0;

   public PathFinder() {
   }

   /**
    * Returns the node arrays along the path, or an empty array when the open list runs out; only
    * the four orthogonal neighbours of each node are explored.
    */
   public final int[][] findPath(int startX, int startY, int targetX, int targetY, PathMover mover) {
      this.startX = startX;
      this.startY = startY;
      this.targetX = targetX;
      this.targetY = targetY;
      this.result = new int[0][];
      // Slot 0 is a placeholder so the heap root sits at index 1, and the loop below ends once
      // only this slot is left.
      this.open = new int[2][];
      int initialH = this.heuristic(this.startX, this.startY);
      this.open[0] = new int[0];
      this.open[1] = new int[]{this.startX, this.startY, 0, initialH, 0, initialH, mover.moveState};
      this.closed = new int[0][];
      // Restored into the mover on both the success and the failure exit.
      byte savedMoveState = mover.moveState;

      label90:
      while(this.open.length > 1) {
         // Pops the cheapest node by appending it to closed, moving the last heap entry into the
         // root and dropping the last slot.
         this.closed = resize(this.closed, this.closed.length, 1);
         this.closed[this.closed.length - 1] = this.open[1];
         this.open[1] = this.open[this.open.length - 1];
         this.open = resize(this.open, this.open.length - 1, -1);

         // Restore the heap after removing the root.
         int child;
         // The heap is 1-based, so node n has children 2n and 2n+1; a node with only a left child
         // is compared against that child alone.
         for(int node = 1; 2 * node <= this.open.length - 1; node = child) {
            // Picks the smaller child, or the left child when no right child exists; with open
            // length 3 node 1 has only child 2, since 3 is past the last index 2.
            child = 2 * node + ((2 * node + 1 > this.open.length - 1 || this.open[2 * node][5] < this.open[2 * node + 1][5]) ? 0 : 1);
            if (this.open[node][5] <= this.open[child][5]) {
               break;
            }

            int[] swap = this.open[node];
            this.open[node] = this.open[child];
            this.open[child] = swap;
         }

         // The target counts as reached only when it is popped, not when it is first added.
         if (this.closed[this.closed.length - 1][0] == this.targetX && this.closed[this.closed.length - 1][1] == this.targetY) {
            mover.moveState = savedMoveState;
            this.result = resize(this.result, 0, 1);
            this.result[this.result.length - 1] = this.closed[this.closed.length - 1];

            // Walk back through the parent indices to the start node.
            do {
               // Only the start node has a cost of 0, since every other node adds at least 10 to
               // its parent's cost.
               if (this.result[0][2] == 0) {
                  this.startX = this.targetX;
                  this.startY = this.targetY;
                  break label90;
               }

               this.result = resize(this.result, 0, 1);
               // result[1] is the node just prepended, and its parent index points into closed.
               this.result[0] = this.closed[this.result[1][4]];
            } while(true);
         } else {
            int x = this.closed[this.closed.length - 1][0];
            int y = this.closed[this.closed.length - 1][1];

            int up = y - 1;
            // Walkability is tested against the level of the node being expanded.
            if (up >= 0 && isWalkable(x, up, x, y, this.closed[this.closed.length - 1][6]) 
                  && this.notInOpen(x, up, this.closed.length - 1, defaultTag) && this.notInClosed(x, up, defaultTag)) {
               this.addOpen(x, up, this.closed.length - 1, defaultTag);
            }

            int down = y + 1;
            TileMap.getInstance();
            // y is bounded by the main layer's columnCount, while x below is bounded by its
            // rowCount.
            if (down < TileMap.getMainLayer().columnCount 
                  && isWalkable(x, down, x, y, this.closed[this.closed.length - 1][6]) 
                  && this.notInOpen(x, down, this.closed.length - 1, defaultTag) && this.notInClosed(x, down, defaultTag)) {
               this.addOpen(x, down, this.closed.length - 1, defaultTag);
            }

            int left = x - 1;
            if (left >= 0 && isWalkable(left, y, x, y, this.closed[this.closed.length - 1][6]) 
                  && this.notInOpen(left, y, this.closed.length - 1, defaultTag) && this.notInClosed(left, y, defaultTag)) {
               this.addOpen(left, y, this.closed.length - 1, defaultTag);
            }

            int right = x + 1;
            TileMap.getInstance();
            if (right < TileMap.getMainLayer().rowCount 
                  && isWalkable(right, y, x, y, this.closed[this.closed.length - 1][6]) 
                  && this.notInOpen(right, y, this.closed.length - 1, defaultTag) && this.notInClosed(right, y, defaultTag)) {
               this.addOpen(right, y, this.closed.length - 1, defaultTag);
            }
         }
      }

      // Dropping both lists lets the node arrays not in the result be freed between searches.
      this.open = null;
      this.closed = null;
      // An empty result means the open list ran out without popping the target.
      if (this.result.length == 0) {
         mover.moveState = savedMoveState;
         GameCanvas.allHeroes[0].pathing = false;
      }

      return this.result;
   }

   /**
    * Scans indices down to 1, skipping the placeholder; a match with the same coordinates and
    * level is re-parented to the closed node at tileIndex when that route is cheaper, and since
    * its total only drops it is sifted up.
    */
   private final boolean notInOpen(int x, int y, int tileIndex, int level) {
      int index = this.open.length - 1;

      while(index > 0) {
         if (this.open[index][0] != x || this.open[index][1] != y || this.open[index][6] != level) {
            --index;
            continue;
         }

         // Already open: keep the cheaper route to it.
         int cost;
         if ((cost = this.stepCost(x, y, tileIndex)) < this.open[index][2]) {
            this.open[index][2] = cost;
            this.open[index][4] = tileIndex;
            this.open[index][5] = this.open[index][2] + this.open[index][3];
            this.siftUp(index);
         }

         return false;
      }

      return true;
   }

   private final boolean notInClosed(int x, int y, int level) {
      int index = this.closed.length - 1;

      while(index >= 0) {
         if (this.closed[index][0] != x || this.closed[index][1] != y || this.closed[index][6] != level) {
            --index;
            continue;
         }

         return false;
      }

      return true;
   }

   private static boolean isWalkable(int x, int y, int fromX, int fromY, int level) {
      // The coordinates are passed to resolveCollision as y first, then x.
      return TileMap.getInstance().resolveCollision(y, x, level);
   }

   private final void addOpen(int x, int y, int tileIndex, int level) {
      // Appends a slot at the end, then sifts the new node up into heap order.
      this.open = resize(this.open, this.open.length, 1);
      int cost = this.stepCost(x, y, tileIndex);
      int estimate = this.heuristic(x, y);
      this.open[this.open.length - 1] = new int[]{x, y, cost, estimate, tileIndex, cost + estimate, level};
      this.siftUp(this.open.length - 1);
   }

   private final void siftUp(int index) {
      int parent;
      // Stops on equal totals, so a node never rises past an ancestor with the same cost.
      for(int current = index; current > 1; current = parent) {
         parent = current >> 1;
         if (this.open[current][5] >= this.open[parent][5]) {
            break;
         }

         int[] swap = this.open[current];
         this.open[current] = this.open[parent];
         this.open[parent] = swap;
      }
   }

   private final int stepCost(int x, int y, int tileIndex) {
      int parentX = this.closed[tileIndex][0];
      int parentY = this.closed[tileIndex][1];
      int parentCost = this.closed[tileIndex][2];
      // Adds 14 only when both coordinates differ from the parent, otherwise 10; a parent at (3,4)
      // with cost 20 gives neighbour (3,5) a cost of 30.
      return parentX - x != 0 && parentY - y != 0 ? parentCost + 14 : parentCost + 10;
   }

   private final int heuristic(int x, int y) {
      // Manhattan distance scaled by 10; target (5,5) from (2,3) gives 30 + 20 = 50.
      return 10 * Math.abs(this.targetX - x) + 10 * Math.abs(this.targetY - y);
   }

   /**
    * With a positive count it inserts that many null slots at position; with a negative count it
    * removes -count slots starting at position.
    */
   private static int[][] resize(int[][] array, int position, int count) {
      int[][] newArray = new int[array.length + count][];
      System.arraycopy(array, 0, newArray, 0, position);
      if (count > 0) {
         System.arraycopy(array, position, newArray, position + count, array.length - position);
      } else {
         // For open length 5, position 4 and count -1, the first copy keeps indices 0 to 3 and
         // this one copies 0 elements, so the last entry is dropped.
         System.arraycopy(array, position - count, newArray, position, array.length - position + count);
      }

      return newArray;
   }
}
