package com.dormelio.util.crypto.net;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * A class used to track the sequence numbers used to sign and verify messages. Note that it preserves the ability to sign and verify messages received out of order up
 * to a limit. Also note that the signing sequence does not restart at 1 after the value saturates an "unsigned long".
 * 
 * 
 */
public class SequenceManager
{
	/**
	 * The limit used to specify the maximum number of sequence numbers lower than the highest value seen that will still be remembered
	 */
	public static final long OBSOLETE_LIMIT = 65536;

	/** The internal list used to maintain the sequence records */
	private LinkedList values;

	/**
	 * This is an optimized pointer to the block that is most likely to contain the next sequence number that needs to be checked
	 */
	private Block opt = null;

	/** The sequence number for the next packet sent */
	private long next = 1;

	/** The maximum sequence number used in an incoming packet. */
	private long latest = 0;

	/**
	 * An inclusive range from..to of incoming sequence numbers not yet seen. The list keeps blocks
	 * ascending and non-overlapping, and any value outside every block is treated as already used.
	 */
	class Block
	{
		Block(long min, long max)
		{
			from = min;
			to = max;
		}

		/** The initial sequence number in the range */
		long from;

		/** the final sequence number in the range */
		long to;

		@Override
		public String toString()
		{
			StringBuffer buf = new StringBuffer();
			buf.append(from);
			buf.append('-');
			buf.append(to);

			return buf.toString();
		}
	}

	/**
	 * Construct a manager for a sequence number for message signing and sequence validation.
	 */
	public SequenceManager()
	{
		values = new LinkedList();

		// Pre-initialize the values
		opt = new Block(1, Long.MAX_VALUE);
		// At the start every positive value is unused: one block from 1 to Long.MAX_VALUE.
		values.add(opt);
	}

	/**
	 * Get the next sequence number for a packet signing.
	 * 
	 * @return the next sequence number.
	 */
	public long getNext()
	{
		long seq = 0;

		synchronized(this)
		{
			// Synchronized so that signers sharing this manager never get the same number. The
			// first call returns 1.
			seq = next++;
		}

		return seq;
	}

	/**
	 * Check the next entry for a given sequence number.
	 * 
	 * @param value
	 *            The sequence number to check.
	 * 
	 * @throws AuthenticationException
	 *             if the sequence number has already been used or it is too stale to make any decision about.
	 */
	public void checkSequence(long value) throws AuthenticationException
	{
		synchronized(this)
		{
			// Keep track of the highest value seen
			if(value > latest)
				latest = value;

			// See if the operational block is in the list and if so, is it the
			// optimum placement for entry
			if(opt != null)
			{
				// Shrink the block when possible
				if(opt.from == value)
				{
					// Fast path: a value at either end of opt trims that block without scanning
					// the list and before the stale test. For example, opt 6-MAX with value 6
					// becomes 7-MAX.
					opt.from++;

					// Remove the block when it has been exhausted
					if(opt.from > opt.to)
					{
						values.remove(opt);
						opt = null;
					}

					return;
				}
				else if(value == opt.to)
				{
					opt.to--;
					return;
				}
			}

			// The optimum block was either not in the list or not the
			// correct block for this update
			opt = null;

			// For example, latest 100000 rejects anything below 34464. While latest is at most
			// 65536 the bound is not positive, so nothing is stale.
			if(value < latest - OBSOLETE_LIMIT)
			{
				// Too old to check if this was previously used - just throw
				// the exception
				throw new AuthenticationException("Sequence number " + value
					+ " is stale", AuthenticationException.REASON_SEQUENCE_STALE);
			}

			// Check the blocks to see if there is already a record for this
			// value
			ListIterator i = values.listIterator();
			while(i.hasNext())
			{
				// Starting from 1-MAX, checking 5 gives 1-4,6-MAX. Checking 3 then gives
				// 1-2,4-4,6-MAX. A second 3 passes 1-2, falls below 4-4 and is reported as reused.
				Block b = (Block)i.next();

				// If the value is below a block, then the sequence has been
				// used already
				if(value < b.from)
				{
					throw new AuthenticationException("Sequence number "
						+ value + " has already been used.",
						AuthenticationException.REASON_SEQUENCE_REUSED);
				}

				// If the value is above the block, then keep going until
				// you find a block where it is less than the upper limit
				else if(value > b.to)
				{
					// First, remove the block if it is older than the
					// obsolescence
					if(b.to < value - OBSOLETE_LIMIT)
					{
						// Every value in such a block is below latest - OBSOLETE_LIMIT and would
						// fail the stale test anyway, so dropping the block only shortens later
						// scans.
						i.remove();
					}

					continue;
				}

				else if(value == b.from)
				{
					b.from++;

					// If one side or the other has filled in, remove the whole
					// block
					if(b.from > b.to)
					{
						i.remove();
						opt = (Block)i.next();
						return;
					}

					// This was the most likely entry - save it in opt
					opt = b;

					return;
				}
				else if(value == b.to)
				{
					b.to--;

					return;
				}
				else
				{
					// create the upper part of the block at "i"
					Block split = new Block(value + 1, b.to);

					// split the value out from the range of this block
					b.to = value - 1;

					// add the new block to the range using the live iterator
					i.add(split);

					// save the upper block as the optimal use for production
					// or consumption of sequence numbers
					opt = split;

					return;
				}
			}

			// The list of blocks has been exhausted without finding a match, so
			// throw exception that this message has already been used
			throw new AuthenticationException("Sequence number " + value
				+ " has already been used.",
				AuthenticationException.REASON_SEQUENCE_REUSED);
		}
	}

	/**
	 * Generate a string showing the internal contents of the block sequence.
	 * 
	 * @return the string.
	 */
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();

		synchronized(this)
		{
			for(Iterator i = values.iterator(); i.hasNext();)
			{
				Block b = (Block)i.next();
				if(buf.length() > 0)
					buf.append(',');
				buf.append(b);
			}
		}

		return buf.toString();
	}
}
