package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;

/**
 * ColumnMapping maps the columns of a dataset to the columns of a target column set
 */
class ColumnMapping
{
	RowVariant				filler;
	RowVariant[]			rows;
	TableDataSet			targetSet;
	int[]					indexMap;
	StorageDataSet			source;

	/**
	 * In indexMap, a non-negative value is a target ordinal. TYPE_MISMATCH plus an ordinal means
	 * the name matched but the column is incompatible, and UNMAPPED means no match. Both marked
	 * forms are negative.
	 */
	static final int UNMAPPED = 0xC0000000;	// top two bits
	/**
	 * Clears only bit 31, so UNMAPPED masks to 0x40000000, beyond any column index.
	 */
	static final int INDEX_MASK = 0x7FFFFFFF;
	static final int TYPE_MISMATCH = 1<<31;

	/**
	 * Tests whether the key order of the stream properties equals the current mapping.
	 * @return true if the mappings are the same
	 */
	boolean sameMapping(StreamProperties binding)
	{
		int[] keyOrder = binding.keyOrder;
		// quickfail if lengths differ
		if (keyOrder.length != indexMap.length)
			return false;
		// if any columns have moved, we can't assume same format
		for (int i = 0; i < indexMap.length; ++i)
			if (keyOrder[i] != indexMap[i])
				return false;

		return true;
	}

	/**
	 * Applies specified Variant array as values of the mapping columns, using the current index
	 * mapping to determine the storage column.
	 */
	final Variant[] mapValues(final Variant[] values, final Variant[] series)
	{
		// Any negative entry, unmapped or mismatched, yields an unassigned null. values is indexed
		// by target ordinal and series by mapping position.
		for (int dest = 0; dest < series.length; ++dest)
			if (indexMap[dest] < 0)
				series[dest].setUnassignedNull();
			else
				series[dest].setVariant(values[indexMap[dest]]);

		return series;
	}

	final String[] unmappedColumnNames()
	{
		int cnt = targetSet.getColumnCount();
		int[] used = new int[cnt];
		
		for (int i = 0; i < used.length; ++i)
			used[i] = i;
		
		// discard targeted columns
		for (int i = 0; i < indexMap.length; ++i)
		{
			// Mismatched mappings still count as targeted; UNMAPPED falls out of range and is
			// ignored.
			int in = indexMap[i] & INDEX_MASK;
			if (in >= 0 && in < used.length)
				if (used[in] >= 0)
				{
					used[in] = -1;
					// Each target column is counted once even if several mappings point at it.
					--cnt;
				}
		}
		
		// return the remaining columns
		String[] names = new String[cnt];
		for (int i = -1, j = 0; j < used.length; ++j)
			if (used[j] >= 0)
				names[++i] = targetSet.getColumn(j).getColumnName();

		return names;
	}

	final int getMapping(int index)
	{
		return indexMap[index];
	}

	/**
	 * Returns array of variants, aligned to the target columns, from the specified array of values, aligned with the
	 * source columns.
	 */
	final RowVariant[] mapRows(RowVariant[] in)
	{
		// Passing back the returned array skips remapping. The array is shared and overwritten by
		// the next call.
		if (rows != in)
		{
			// reset all values to the filler
			for (int i = 0; i < rows.length; ++i)
				rows[i] = filler;
			
			for (int i = 0; i < in.length; ++i)
			{
				// unmapped columns must not carry values
				if (indexMap[i] < 0)
				{
					// A source column with no usable mapping must hold an unassigned null,
					// otherwise it needs a restructure.
					if (!in[i].isUnassignedNull())
						DataStoreException.throwColumnNeedsRestructure(source.getColumn(i));
				}
				else
					rows[indexMap[i]] = in[i];
			}
		}

		return rows;
	}

	/**
	 * Returns true if the mapping differs from a one-to-one mapping of the target columns
	 */
	final boolean isIdentity()
	{
		// superset?
		if (indexMap.length != targetSet.columnCount()) 
			return true;

		// Returns false only when the map is exactly 0..n-1 over all target columns.
		for (int i = 0; i < indexMap.length; ++i)
			if (indexMap[i] != i)
				return true;
			
		return false;
	}

	/**
	 * Moves column from one location to another
	 * @param from position of current column
	 * @param to place to move column to (and shift other columns to)
	 */
	final void moveColumn(int from, int to)
	{
		// Example: moving from 1 to 3 turns [a,b,c,d] into [a,c,d,b].
		int id = indexMap[from]; 
		
		int i;
		if (to < from)
			for (i = from; i > to; --i)
				indexMap[i] = indexMap[i-1];
		else
			for (i = from; to > i; ++i)
				indexMap[i] = indexMap[i+1];
		
		indexMap[i] = id; 
	}

	/**
	 * Updates the mapped target column to match the given column
	 * @param id position of the mapping to update
	 * @param newColumn set format to copy
	 */
	final void updateColumn(int id, Column newColumn, StoreDataSet dataSet)
	{	
		// if previous column mapped
		if (indexMap[id] != UNMAPPED)
		{
			// get the previous column object without the mismatch bit
			int colIndex = indexMap[id] & INDEX_MASK;
			Column column = targetSet.getColumn(colIndex);
			// apply name changes
			String newColName = newColumn.getColumnName();
			String oldColName = column.getColumnName();
			
			// if column name has changed then update the index and set reference
			if (newColName != null && newColName != oldColName && !newColName.equalsIgnoreCase(oldColName))
			{
				// Renames differing only in letter case are skipped. Indexes are rekeyed before
				// the column is renamed, while they still hold the old name.
				dataSet.replaceKeyInIndexes(oldColName, newColName);
				column.setColumnName(newColName);
			}
							
			// if types match then set the mapping
			if (!columnsCompatible(newColumn, column))
				indexMap[id] = colIndex | TYPE_MISMATCH;
			else
				indexMap[id] = colIndex;
		}		
	}

	static final boolean columnsCompatible(Column a, Column b)
	{
		if (a.getDataType() != b.getDataType())
			return false;
		
		// Precision and scale are compared only when set on a, so the order of arguments matters.
		if ((a.getPrecision() != b.getPrecision()) && (a.isPrecisionSet()))
			return false;

		if ((a.getScale() != b.getScale()) && (a.isScaleSet()))
			return false;
			
		if (a.isAutoIncrement() != b.isAutoIncrement())
			return false;
		
		if (a.getMaxInline() != b.getMaxInline())
			return false;
		
		if (a.getCalcType() != b.getCalcType())
			return false;
		
		if ((a.getJavaClass() == null) ? (b.getJavaClass() != null) : (!a.getJavaClass().equals(b.getJavaClass())))
			return false;
			
		return true;
	}
	
	/**
	 * Removes the mapping specified from the mapping list
	 */
	final void removeMapping(int mapIdx)
	{
		// mapIdx must be in 0..length-1; later mappings shift down by one.
		int storeIdx = mapIdx;
		
		int[] copy = new int[indexMap.length-1];
		System.arraycopy(indexMap, 0, copy, 0, storeIdx);
		System.arraycopy(indexMap, storeIdx+1, copy, storeIdx, indexMap.length-storeIdx-1);

		// set the copy
		indexMap = copy;
	}

	/**
	 * Appends a mapping for the column, matched by name against the target columns.
	 * @param column column to append
	 */
	final void addMapping(Column column)
	{
		int[] copy = new int[indexMap.length+1];
		
		System.arraycopy(indexMap, 0, copy, 0, indexMap.length);
		// The new mapping stays unmapped unless a target column has the same name.
		copy[indexMap.length] = UNMAPPED;
		Column column2;
		if ((column2 = targetSet.hasColumn(column.getColumnName())) != null)
		{
			// if types match then set the mapping
			if (!columnsCompatible(column, column2))
				copy[indexMap.length] = column2.getOrdinal() | TYPE_MISMATCH;
			else
				copy[indexMap.length] = column2.getOrdinal();
		}

		// set the copy
		indexMap = copy;
	}

	/**
	 * Locates the mapping for the column position specified.
	 * return -1 if not found
	 */
	int findMapping(int colIdx)
	{
		for (int n = 0; n < indexMap.length; ++n) {
			// Matches both a clean mapping and one carrying the mismatch bit.
			if ((indexMap[n] == colIdx) || ((indexMap[n] & INDEX_MASK) == colIdx))
				return n;
		}

		return -1;
	}	

	private static final int[] identityMap(int count)
	{
		int[] akeys = new int[count];

		for (int sc = 0; sc < count; ++sc)
			akeys[sc] = sc;

		return akeys;
	}

	private void initRows()
	{
		// One shared filler stands in for every target column that no source maps to.
		filler = new RowVariant(0);

		rows = new RowVariant[targetSet.columnCount()];
	}

	////////////////////////////////////////////////////////////////////////////
	// constructor

	ColumnMapping(StorageDataSet source, Column[] newCols)
	{
		this.source = source;
		// empty the target columns
		targetSet = new TableDataSet();

		// copy the column objects in the set
		if (newCols != null)
		{
			// clone the references
			Column[] temp = new Column[newCols.length];
			// Cloned so that the target set does not share Column objects with the caller.
			for (int i = 0; i < temp.length; ++i)
				temp[i] = newCols[i].cloneColumn();
			// move the new column set in-place
			targetSet.setColumns(temp);
		}

		// setup the mapping
		indexMap = new int[source.getColumnCount()];
		for (int i = 0; i < indexMap.length; ++i)
		{
			Column srcCol = source.getColumn(i),
				tgtCol;
			
			// if the mapping column doesn't exist
			if ((tgtCol = targetSet.hasColumn(srcCol.getColumnName())) == null)
				indexMap[i] = UNMAPPED;
			else
			{
				// if types match then set the mapping
				if (!columnsCompatible(srcCol, tgtCol))
					indexMap[i] = tgtCol.getOrdinal() | TYPE_MISMATCH;
				else
					indexMap[i] = tgtCol.getOrdinal();
			}
		}
		
		initRows();
	}

	ColumnMapping(StorageDataSet source, Column[] targetCols, int[] mapping)
	{
		targetSet = new TableDataSet();
		targetSet.setColumns(targetCols);
		// use the old mapping initially
		indexMap = mapping;
		this.source = source;
		
		// add any extra mappings onto the map (but not to the set)
		Column[] storageCols = source.getColumns();
		for (int i = mapping.length; i < storageCols.length; ++i)
			addMapping(source.getColumn(i));
		
		initRows();
	}

	ColumnMapping(StorageDataSet source)
	{
		targetSet = new TableDataSet();
		this.source = source;
		// add the dataset columns
		targetSet.setColumns(source.cloneColumns());
		// straight one-to-one map
		indexMap = identityMap(source.columnCount()); 
		
		initRows();
	}
}
