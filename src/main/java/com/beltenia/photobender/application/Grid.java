package com.beltenia.photobender.application;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

public class Grid implements Serializable {
	private static final long serialVersionUID = -8410236395066775756L;

	/**
	 * Colors are compared against this marker with == and !=, so it must be stored bit-for-bit
	 * unchanged.
	 */
	public static float missingValue = Float.intBitsToFloat(0xfeffffff);

	public final float x, y, width, height;
	/** number of vertices in a row (horizontal direction) */
	public final int vertRow;
	/** number of vertices in a column (vertical direction) */
	public final int vertCol;

	/**
	 * Stored as 5-float groups as follows: float x coord, float y coord, ARGB8
	 * packed int color (missingValue where no color is set), 2xfloat of
	 * normalized texture coordinates.
	 */
	public transient float[] vertices;

	public Grid(float x, float y, float width, float height, int row, int col) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.vertRow = row;
		this.vertCol = col;
		// createIndices stores vertex numbers as shorts, so the count must stay below
		// Short.MAX_VALUE. For example, 181 x 181 = 32761 passes and 182 x 181 = 32942 is
		// rejected.
		if(row * col >= Short.MAX_VALUE)
		{
			throw new IllegalArgumentException("Grid should not have more than Short.MAX_VALUE verticies.");
		}
		vertices = new float[row * col * 5];
	}

	/****
	 * Vertices must be same size as existing ones.
	 */
	public final void setVertices(float[] values) {
		// values must hold at least vertices.length floats.
		System.arraycopy(values, 0, vertices, 0, vertices.length);
	}

	public final void copyVerticesFrom(Grid other) {
		if (other.vertCol != vertCol || other.vertRow != vertRow) {
			throw new IllegalArgumentException("Grid dimension doesn't match.");
		}
		setVertices(other.vertices);
	}

	/**
	 * Needs at least 2 vertices in each direction, or the spacing and texture coordinates divide
	 * by zero.
	 */
	public final void initVertices() {
		int vertOffset = 0;
		final float colWidth = width / (vertRow - 1);
		final float rowHeight = height / (vertCol - 1);

		for (int row = 0; row < vertCol; row++) {
			final float currentY = y + row * rowHeight;
			for (int col = 0; col < vertRow; col++) {
				final float currentX = x + col * colWidth;
				vertices[vertOffset++] = currentX;
				vertices[vertOffset++] = currentY;
				vertices[vertOffset++] = missingValue;
				vertices[vertOffset++] = (float) col / (vertRow - 1);
				vertices[vertOffset++] = (float) row / (vertCol - 1);
			}
		}
	}

	/**
	 * Builds two triangles (six indices) per cell. The extra vertOffset++ skips the last vertex of
	 * each row. For a 3 x 2 grid, the first cell gives 0,1,3 and 3,1,4.
	 */
	public final short[] createIndices() {
		short[] indices = new short[(vertRow - 1) * 2 * (vertCol - 1) * 3];
		int vertOffset = 0;
		int col, row;
		int indicesOffset = 0;
		for (row = 0, vertOffset = 0; row < vertCol - 1; row++, vertOffset++) {
			for (col = vertRow - 1; col > 0; col--) {
				indices[indicesOffset++] = (short) (vertOffset);
				indices[indicesOffset++] = (short) (vertOffset + 1);
				indices[indicesOffset++] = (short) (vertRow + vertOffset);

				indices[indicesOffset++] = (short) (vertRow + vertOffset);
				indices[indicesOffset++] = (short) (vertOffset + 1);
				indices[indicesOffset++] = (short) (vertRow + vertOffset + 1);

				vertOffset++;
			}
		}
		return indices;
	}

	public final boolean hasSameDimensions(Grid other) {
		return (vertRow == other.vertRow && vertCol == other.vertCol);
	}
	
	@Override
	public Object clone() {
		Grid copy = new Grid(x, y, width, height, vertRow, vertCol);
		copy.setVertices(vertices);
		return copy;
	}
	
	/*		Serialization/deserialization code.
	 * Avoids writing color entries holding missingValue, and also
	 * saves some bytes in not saving redundant texture coordinates (recalculates them from
	 * vertex number).
	 */
	private void writeObject(ObjectOutputStream s) throws IOException {
		s.defaultWriteObject();

		int p = 0;
		int serPos = 0;
		int n;
		
		int i = 0;
		final int vertCount = vertices.length;
		
		// write x and y coordinates.
		for (i = 0; i < vertCount; i += 5) {
			s.writeFloat(vertices[i]);	// x
			s.writeFloat(vertices[i+1]);// y
		}
		
		// write chunks of set color values, terminated by a zero-length chunk
		serPos = 2;
		n = -1;
		while (n != 0) {
			for(; serPos < vertCount && vertices[serPos] == missingValue; serPos += 5);
			for(p = serPos, n = 0; p < vertCount && vertices[p] != missingValue; p += 5, n++);
			
			s.writeInt(n);
			if (n != 0) {
				s.writeInt(serPos);
				int left = n;
				for(int q = serPos; q < vertCount; q += 5) {
					s.writeFloat(vertices[q]);
					if(--left == 0) break;
				}
			}
			serPos = p;
		}
	}
	
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		
		if(vertices != null) {
			Grid.class.getSimpleName();
		}
		// Dimensions are checked before the array is allocated, using the same limit as the
		// constructor.
		if (vertRow < 0 || vertCol < 0 || (long) vertRow * vertCol >= Short.MAX_VALUE) {
			throw new InvalidObjectException("Invalid grid dimensions.");
		}
		final int vertCount = vertRow * vertCol * 5;
		vertices = new float[vertCount];

		int p = 0;
		int serPos = 0;
		int n = 0;
		
		// read coords
		for (p = 0; p < vertCount; p += 5) {
			vertices[p] = s.readFloat();	 // x
			vertices[p+1] = s.readFloat();	 // y
		}
		
		// mark all colors as missing
		for (p = 2; p < vertCount; p += 5) {
			vertices[p] = missingValue;
		}
		
		// read chunks of color values
		do {
			n = s.readInt();
			if (n == 0) break;
			
			serPos = s.readInt(); // start vertice
			// A chunk must start on a color slot (2 mod 5) and its last color must fall inside the
			// array.
			if (n < 0 || serPos < 2 || (serPos - 2) % 5 != 0
					|| (long) serPos + (long) (n - 1) * 5 >= vertCount) {
				throw new InvalidObjectException("Invalid color chunk.");
			}
			for(; n != 0; n--, serPos += 5) {
				vertices[serPos] = s.readFloat();
			}
		} while (true);
		
		// generate texture coordinates
		p = 3;
		for (int r = 0; r < vertCol; r++) {
			for (int c = 0; c < vertRow; c++, p += 5) {
				vertices[p] = (float) c / (vertRow - 1);
				vertices[p + 1] = (float) r / (vertCol - 1);
			}
		}
	}
	
	/**
	 * x is the column and y is the row. The result is a float offset: with vertRow 3, (1,2) gives
	 * 5 + 30 = 35.
	 */
	public final int vertexIndex(int x, int y) {
		return x * 5 + y * 5 * vertRow;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Grid)) {
			return false;
		}
		Grid gother = (Grid) other;
		if (!hasSameDimensions(gother)) {
			return false;
		}

		// Only dimensions and vertex data are compared. Position and size fields are ignored.
		return Arrays.equals(vertices, gother.vertices);
	}
}
