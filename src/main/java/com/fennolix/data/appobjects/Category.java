package com.fennolix.data.appobjects;

import com.fennolix.data.dataobjects.ND_CategoryData;
import com.fennolix.libraries.data.DBBase;

/**
 * Link of one item to one category (see ND_CategoryData).
 */
public class Category extends ND_CategoryData
{
	private static final long serialVersionUID = 1L;

	@Override
	public DBBase newInstance()
	{
		return new Category();
	}
}
